/*
 * Runs an audio playlist screen that lists a playlist in a RecyclerView and drives a bound
 * AudioService through intents and direct calls. onCreate either builds a fixed playlist from
 * resource arrays or asks Audio496641_PlaylistManager to load or expand one, and
 * PlaylistManagerReceiver later swaps in the manager's result and hands it to the service. onStart
 * binds AudioService and AudioCacheService and registers three local receivers, and onStop
 * releases each, so broadcast updates reach the screen only between those calls. Shuffle and
 * repeat modes live in shared preferences and are copied to both playlists. Context-menu actions
 * set sounds, share, manage downloads or show track details.
 */
package com.quarero.Tembang.Lawas.Malaysia;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, item-click and context-menu listener, so refreshPlaylistView
 * passes it to PlaylistAdapter three times, and row taps and long-press menus come back here
 * identified only by track index.
 */
public class Audio496641 extends AndromoActivity
        implements View.OnClickListener,
            PlaylistAdapter.ItemClickListener,
            PlaylistAdapter.ContextMenuListener {

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio496641_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The playlist shown in the list. The fixed builder in onCreate replaces it, as does the
     * manager's loaded or expanded playlist, or the service's own object when onServiceConnected
     * finds the same playlist there. Many handlers treat null as "no playlist yet" and show
     * error_no_playlist instead of acting.
     */
    private Playlist playlist;

    /**
     * Text for track info dialog 2. showTrackInfoDialog or the fallback runnables in
     * onPrepareDialog set it, and onPrepareDialog reads it. A null or empty field hides that
     * section's heading, divider and text. These fields and trackInfoScrollY go into the
     * saved-state bundle, so a recreated activity can fill the dialog again.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * True from the moment dialog 2 is requested until its OK button or cancel clears it;
     * onSaveInstanceState reads the dialog's scroll offset only while this is set.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Item whose details the progress dialog 3 is fetching. onPrepareDialog for id 3 starts the
     * fetch from it, and a non-null value in the saved bundle counts as "track info pending" in
     * onCreate. It is cleared when the info dialog is shown, when the fetch is cancelled or fails
     * to open an asset, and in onDestroy.
     */
    AudioItem pendingTrackItem;
    /**
     * The running detail fetch, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it; showTrackInfoDialog drops it once results arrive.
     */
    TrackInfoTask metadataTask;
    /**
     * Stream URI whose detail fetch last ended in a bad-page or HTTP-status error, stored by the
     * onError callback and saved as LastBad7Html. While a stream's URI equals it, isNewHtml is
     * false and the dialog opens with StreamInfo.empty() instead of fetching that stream again.
     */
    volatile String lastHtml;
    private boolean retainingConfig;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Last text passed to setTrackTitleText, kept even when no title view exists; it is saved
     * across recreation and compared with the no_track string to decide whether a new title may
     * overwrite it.
     */
    private String statusText;
    /**
     * Set when showRefreshItem runs before the options menu has been built; onCreateOptionsMenu
     * then expands the refresh item as soon as it finds it, and hideRefreshItem clears the flag.
     */
    private boolean startProgressPending;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Whether the options menu keeps the refresh item; only an expandable playlist sets it, and
     * onCreateOptionsMenu removes the item when it is false.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is read only
     * on a fresh launch and is consumed by whichever of onServiceConnected or refreshPlaylistView
     * first sees both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * True only on a fresh launch that did not come from a notification; asks the first point with
     * both a playlist and a service to start track 0 when no specific track was requested.
     */
    private boolean autoPlayPending;
    private boolean playlistExpandable;     // true if the playlist can be expanded
    /**
     * Both pending fields go back to -1 on every decline, cancel or completed request, and
     * onActivityResult continues the chain only while both still hold a value.
     */
    private int pendingRequestCode = -1;    // to track the permission request from context menu
    private int pendingTrackIndex = -1;     // track index for pending ringtone/sound set request
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private CacheSyncTask cacheSyncTask;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarColor;
    /**
     * accentColor colors the play, pause, previous and next icons and the title and time texts,
     * and marks the active shuffle or repeat mode; tintColor colors those two indicators when
     * their mode is off.
     */
    private int accentColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;
    /**
     * serviceStarting is set the moment bindService is called and serviceBound once the connection
     * arrives. onStop unbinds when either is set, so a bind still in flight is released too.
     */
    private boolean serviceBound;
    private boolean serviceStarting;
    private AudioService audioService;
    /**
     * Set by the cache connection callback and cleared by onStop or a disconnect; onStart binds
     * the cache service again only while it is false.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean blinkVisible;
    /**
     * Handler created on the main thread with the activity; results of the detail fetch are posted
     * through it so the dialog calls run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;    // current display rotation
    private AudioCacheApi pendingCacheHelper;
    /**
     * A single reused Toast, so quick repeated mode changes update one message instead of queueing
     * a new toast per tap.
     */
    private Toast toast = null;
    /**
     * -1 means not yet resolved; onCreate fills it from AppNames.getThemeColor, and the share
     * paths pass it to AppNames.getAppName for the fallback text.
     */
    int defaultColor = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private static boolean initialized = true;
    /**
     * Static and shared by every instance of this screen; isParentReachable asks it with the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls and list, restores saved fields, then takes one of three playlist paths:
     * build a fixed playlist now, ask the manager to load or expand one, or, when the manager is
     * already loading, wait for its broadcast. Playback never starts here, because the service is
     * bound only in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio496641_activity_title);

        // Replaces the stub with the music_controls layout once. With View.NO_ID as the inflated
        // id, the inflated root keeps whatever id its own layout gives it; a null result hides the
        // stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields; updatePlayPauseButtons repeats this
        // lookup whenever they are still null.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Every control is optional: a missing view simply gets no listener, and onClick
        // dispatches purely by view id.
        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The recycler must exist in audio_main, since it is dereferenced here and read without a
        // null check by several handlers later on.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = AppNames.getThemeColor(this);
        }

        // true while track info is shown or being fetched
        boolean trackInfoPending = false;
        // Restores the dialog and menu state. A saved ShowingTrackInfo flag or GettingTrackInfo
        // item marks track info as pending, which later makes the playlist load pass a maximum age
        // of 0 instead of 24 hours.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts back the last title shown, such as a service error message, before any service
            // state is known.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // A recreated screen does not start the requested track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay is requested only for a new launch; a recreated screen or one opened from a
        // notification leaves playback as the service has it.
        autoPlayPending = false;
        if ((savedInstanceState == null) && !fromNotification) {
            autoPlayPending = true;
        }

        // Audio496641_PlaylistManager.isLoading decides the path: when the manager is idle, this
        // screen decides expandability and starts work itself; when it is busy, its broadcast
        // delivers the playlist later.
        if (!Audio496641_PlaylistManager.isLoading(this)) {
            // The easy case.
            // Just decide whether the playlist can be expanded, and if so, kick off the expander service
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio496641_track_types, R.array.Audio496641_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh launch with no info dialog passes 1440 × 60 × 1000 = 86,400,000
                // ms; with dialog 2 showing or a detail fetch pending, the maximum age passed is
                // 0.
                boolean checkForIfNotStale = !showingTrackInfo && !trackInfoPending;
                startPlaylistLoad(checkForIfNotStale ? 1440 * 60 * 1000L : 0);    // 24 hours
            } else {
                // Create the fixed non-expandable playlist
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Name, modes and owner here match the builder in expandPlaylist, so playlists
                // from both paths carry the same identity and the saved shuffle and repeat modes.
                builder.name = "Audio496641/playlist_931864_245788_496641";
                builder = builder.withResources(this,
                        R.array.Audio496641_track_files,
                        R.array.Audio496641_track_titles,
                        R.array.Audio496641_track_descriptions,
                        R.array.Audio496641_track_types);
                builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                // Attaches the adapter now. On a new instance audioService is still null at this
                // point, so the autoplay block in refreshPlaylistView is skipped and
                // onServiceConnected starts playback instead.
                refreshPlaylistView();
            }
        } else {
            // Only a fresh launch recomputes expandability; a recreated screen keeps the flags
            // restored from the bundle above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio496641_track_types, R.array.Audio496641_track_files);
                needRefreshAction = playlistExpandable; // to show the Refresh button while the service is loading
            }
            // Shows the refresh progress at once when the manager is mid-expansion; if the menu is
            // not built yet, showRefreshItem defers it.
            if (Audio496641_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout topContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, topContainer);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColor for the toolbar theme's primary color rather than a window
        // color.
        applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * windowColor -1 means "use the toolbar theme's primary color"; any other value becomes the
     * accent. Since -1 is also opaque white as an int, a white window color takes the theme path.
     * If the theme attribute resolves to 0, accentColor keeps its previous value and tintColor
     * equals it; otherwise tintColor is the theme's contrast color for the accent.
     */
    private void applyThemeColor(int windowColor) {
        // by default, use the built-in app theme color, if available
        if (windowColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            // show the current window color
            accentColor = windowColor;
        }

        // get a color we can use for icons
        tintColor = accentColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            tintColor = ThemeUtils.getContrastColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(accentColor);
        }

        TextView current = (TextView) findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(accentColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(accentColor);
        }
    }

    /**
     * A dominantColor of -1 leaves the controls background untouched. primaryColorDark goes
     * straight to applyThemeColor, so -1 there falls back to the theme color as well.
     */
    @Override
    protected void onToolbarSwatchReady(int dominantColor, int primaryColorDark) {
        if (dominantColor != -1) {
            toolbarColor = dominantColor;

            // show the color in the music controls section, if we have that section
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(primaryColorDark);
    }

    /**
     * Empty and without a super call, so the base class's handling of this event does not run for
     * this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * True when no TelephonyManager is available or when the device reports a phone type other
     * than PHONE_TYPE_NONE; only a device with telephony service but no phone radio gets false. It
     * decides whether the ringtone menu entry appears and whether type 1 may be set.
     */
    private boolean isWifiOrNotPhone() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * MEDIA_MOUNTED is the read-write mounted state, so read-only or absent storage blocks setting
     * a sound.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Below Android 6.0 there is no runtime check for system settings, so the result is true; from
     * 6.0 on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(Audio496641.this);
        }

        return result;
    }

    /**
     * First permission step: stores the request and track, then offers to open the system
     * write-settings screen for this package. That screen returns to onActivityResult with code
     * 50, which goes on to the storage permission step. Cancel, any other button or dismissing the
     * dialog clears the pending pair.
     */
    private void requestWriteSettingsThenSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener grantClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.quarero.Tembang.Lawas.Malaysia"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(message, grantClickListener, cancelListener);
    }

    /**
     * Second permission step: makes sure WRITE_EXTERNAL_STORAGE is granted before setting the
     * sound. When it is missing, either a rationale dialog or the system prompt runs, and
     * onRequestPermissionsResult finishes using the stored pendingTrackIndex. When it is already
     * granted, the sound is set at once and the pending pair is cleared.
     */
    private void requestWritePermissionThenSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio496641.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // show dialog then re-request
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener grantClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the request code from the field at click time; it holds
                                // the value stored at the top of this method unless something
                                // cleared it meanwhile.
                                ActivityCompat.requestPermissions(Audio496641.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(message, grantClickListener, cancelListener);
            } else {
                // just request permission
                ActivityCompat.requestPermissions(Audio496641.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // request codes 1, 2 and 3 map to ringtone types 1, 2 and 4
            switch (requestCode) {
                case 1:
                    setAsRingtoneOrSound(trackIndex, 1);
                    break;
                case 2:
                    setAsRingtoneOrSound(trackIndex, 2);
                    break;
                case 3:
                    setAsRingtoneOrSound(trackIndex, 4);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both OK and Cancel, which is why the callers switch on which; back or an
     * outside tap reaches cancelListener instead.
     */
    private void showPermissionDialog(final String message,
            final DialogInterface.OnClickListener grantClickListener,
            final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, grantClickListener)
                .setNegativeButton(android.R.string.cancel, grantClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Codes 1 to 3 are the storage requests from requestWritePermissionThenSet and map to sound
     * types 1, 2 and 4, using the track index stored earlier. An empty or denied result sets
     * nothing. The pending pair is cleared for every code, including those passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, 4);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Code 50 is the return from the write-settings screen. When access is now allowed and a pair
     * is pending, the chain continues with the storage permission step; otherwise the pair is
     * dropped. super runs for every code afterwards.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                // MANAGE_WRITE_SETTINGS request returned here, so see if we are allowed to write settings
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                        requestWritePermissionThenSet(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                // not handled here
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only an expandable playlist does anything here. An EXPANDED status expands again; a SAVED
     * status reloads with a maximum age of 86,400,000 ms (24 hours); any other status leaves the
     * playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio496641_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Exactly one of play and pause is shown. Pause appears only when the caller says playback is
     * running and the service's playlist is this one. Example: the service is playing another
     * playlist and isPlaying is true, so play stays visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingThisPlaylist = (isPlaying && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Play and pause are sent to the service as intents. Previous and next go to the service only
     * while it plays this playlist; otherwise they move the local playlist's current index and
     * redraw the list without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                // Hands this playlist to the service and starts it at the playlist's current index
                // (0 without a playlist) with player type 0. Without a bound service the tap does
                // nothing.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Class<?> cls = audioService.getClass();
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, cls);
                    playIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.PLAYER_TYPE", 0);

                    startService(playIntent);

                    notifyPlaybackEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Class<?> cls = audioService.getClass();
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, cls);
                    startService(pauseIntent);
                }
            } else if(viewId == R.id.stop) {
                if (audioService != null) {
                    Class<?> cls = audioService.getClass();
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, cls);
                    startService(stopIntent);
                }
            } else if(viewId == R.id.prev) {
                // isPlayingThisPlaylist returning true guarantees audioService is non-null here.
                if (isPlayingThisPlaylist()) {
                    Class<?> cls = audioService.getClass();
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, cls);
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if(viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Class<?> cls = audioService.getClass();
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, cls);
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if(viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as
                // on and becomes SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if(viewId == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, showing a toast for each new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * A negative index means no row and is ignored; any other index starts that track through
     * playTrackAt.
     */
    @Override
    public final void onItemClick(int itemIndex) {
        if (itemIndex < 0) {
            return;
        }

        playTrackAt(itemIndex);
        notifyPlaybackEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action and the item id the track index, which onContextItemSelected
     * reads back. The menu is empty for an invalid index, the info entry needs a real item, and
     * the ringtone entry also needs isWifiOrNotPhone.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int itemIndex) {
        if ((playlist != null) && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isWifiOrNotPhone()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Item id -1 goes to super. Otherwise the item id is taken as a playlist index and the group
     * id picks the action; groups handled here return true even when their conditions skip the
     * work.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Stores the item and shows dialog 3; onPrepareDialog for id 3 then starts the fetch that
        // fills dialog 2.
        if (groupId == 6) {
            // track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    pendingTrackItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {
            // The group id doubles as the request code. Without write-settings access the settings
            // screen comes first, then storage permission, then the actual set.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestWritePermissionThenSet(1, itemId);
                    } else {
                        requestWriteSettingsThenSet(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestWritePermissionThenSet(2, itemId);
                    } else {
                        requestWriteSettingsThenSet(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestWritePermissionThenSet(3, itemId);
                    } else {
                        requestWriteSettingsThenSet(3, itemId);
                    }
                }
                break;
            case 4:
                // The share text comes from buildNowPlayingText; when that yields an empty string,
                // the app name is used in the listening_to text instead.
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String message = buildNowPlayingText(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppNames.getAppName(this, defaultColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 11:
                // download the track, then play it
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Only cacheable, non-live items are handled. The play intent is wrapped in a
                    // PendingIntent and given to the cache service to fire once the download
                    // finishes; it carries the index, player type, playlist id, manager prefix,
                    // title when not empty, and a nested PendingIntent that reloads
                    // Audio496641_playlist.json.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Fresh request codes from RequestCodes.next keep these PendingIntents
                        // from matching earlier ones, which getService with flags 0 would hand
                        // back with their old extras.
                        int requestCode = RequestCodes.next();
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.quarero.Tembang.Lawas.Malaysia.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.PLAYER_TYPE", 0);
                        playIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio496641_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio496641_PlaylistManager.createLoadIntent(this, "Audio496641_playlist.json");
                        playIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly; otherwise the same
                            // download with autoplay extras is requested by starting
                            // AudioCacheService with a DOWNLOAD intent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.quarero.Tembang.Lawas.Malaysia.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            notifyPlaybackEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // download the track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Plain download without autoplay, by direct call when the cache service
                        // is bound and by DOWNLOAD intent otherwise.
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.quarero.Tembang.Lawas.Malaysia.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it the entry does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both groups simply start the track, as a row tap does.
            case 14:
            case 15:
                playTrackAt(itemId);
                notifyPlaybackEvent();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // pause the current track
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                // stop the current track
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // When the row is the service's current track, the service seeks to 0 and the cached
            // progress is reset. Any other row only gets its cached progress reset, which needs
            // the bound cache service. The list is redrawn only if one of these happened.
            case 18:
                // rewind the track to the start
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.uriAt(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.uriAt(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // delete the downloaded file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.quarero.Tembang.Lawas.Malaysia.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Share is forced onto the action bar when enabled and removed otherwise. Refresh is kept only
     * while needRefreshAction holds, and a showRefreshItem call made before the menu existed is
     * replayed here. refreshMenuItem is the handle both refresh methods use.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs before each display of the menu, ticking the submenu entry for the current shuffle mode
     * and the current repeat mode.
     */
    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        MenuItem allItem = menu.findItem(R.id.shuffle_mode);
        if (allItem != null) {
            SubMenu subMenu = allItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = R.id.shuffle_mode_off;
                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_on;
                }
                MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int mode = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        mode = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        mode = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        mode = R.id.repeat_mode_all;
                        break;
                }

                MenuItem item = subMenu.findItem(mode);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Expanding the refresh item's action view marks the manager as busy; without a menu item yet,
     * the request is remembered in startProgressPending.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Collapses the action view when the item exists and always clears the deferred request, so a
     * later menu build does not expand it again.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * Refresh saves the list scroll and expands the playlist; goto_current_track only shows the
     * no_current_track toast. The shuffle entries leave handled false, so after changing mode they
     * also reach super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                saveListScroll();
                expandPlaylist();
                notifyPlaybackEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                // With a prepared service the text is listening_to with the now-playing text,
                // unless that equals no_track, plus the URI of a remote current item. Example:
                // title "Song" and remote URI u give listening_to("Song") + " " + u. Otherwise the
                // playlist's current item is used, and the app name when nothing else is found.
                String message = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        message = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppNames.getAppName(this, defaultColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Class<?> cls = audioService.getClass();
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, cls);
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                // Repeat entries count as handled only with a playlist; otherwise they fall
                // through to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }
        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns true if the audio service is using this activity's playlist
     *
     * @return  True if the service is playing this playlist
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the list position and current track each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListScroll();
        retainingConfig = false;
    }

    /**
     * The dialog's scroll offset is read from the live view only while dialog 2 is showing;
     * otherwise the key is left out and onCreate's default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", startProgressPending);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Each guard makes repeated onStart calls safe: the audio service is bound with the START
     * action and player type 0 only when neither bound nor binding, and each receiver is
     * registered only while its field is null, which onStop resets. On a new instance audioService
     * is still null, so updateSeekAndTitle shows the idle state until the connection calls it
     * again.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent startIntent = new Intent("com.quarero.Tembang.Lawas.Malaysia.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter("com.quarero.Tembang.Lawas.Malaysia.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.quarero.Tembang.Lawas.Malaysia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.quarero.Tembang.Lawas.Malaysia.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.quarero.Tembang.Lawas.Malaysia.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.quarero.Tembang.Lawas.Malaysia.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.quarero.Tembang.Lawas.Malaysia.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.quarero.Tembang.Lawas.Malaysia.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneIntentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerIntentFilter = new IntentFilter("com.quarero.Tembang.Lawas.Malaysia.Audio496641.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIntentFilter.addAction("com.quarero.Tembang.Lawas.Malaysia.Audio496641.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntentFilter.addAction("com.quarero.Tembang.Lawas.Malaysia.Audio496641.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntentFilter.addAction("com.quarero.Tembang.Lawas.Malaysia.Audio496641.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntentFilter.addAction("com.quarero.Tembang.Lawas.Malaysia.Audio496641.PlaylistManager.broadcast.ERROR");
            playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
            }
        }

        updateSeekAndTitle();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds both services and unregisters the receivers. audioService itself is kept until
     * onDestroy. Nulling seekBar also stops progressUpdater from rescheduling itself.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio496641_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceStarting) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    /**
     * Cancels any detail fetch and drops the service reference before the base class tears the
     * activity down.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * statusText is updated even when the title view is missing, so the text survives into the
     * saved bundle and later comparisons.
     */
    private void setTrackTitleText(final String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * SEQUENTIAL shows the plain icon in tintColor; SHUFFLE keeps the current drawable and colors
     * it accentColor; any other mode gets the plain icon in tintColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int iconColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconColor = tintColor;
                    break;
                case SHUFFLE:
                    iconColor = accentColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist, shuffling it when SHUFFLE, then to the service's
     * copy, the indicator and the PLAYLIST_MODE preference. getShuffleMode reads that preference
     * first, so the stored value is what every later read returns.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's copy is reshuffled only when there is no local playlist or the copy
            // plays the tracks in another order. When both play them in the same order, only the
            // local one is shuffled above.
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) &&
                ((playlist == null) || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so the mode is already stored when the toast
                // appears and when any later getShuffleMode call reads it.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK swaps to the repeat-one icon; OFF uses tintColor; ONE_TRACK and ALL_TRACKS end in
     * accentColor, because the last setColorFilter call wins.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int iconColor;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconColor = tintColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iconColor = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    iconColor = accentColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and the local playlist, then stores it under REPEAT_MODE, which
     * getRepeatMode reads before either of them.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Null or empty messages are ignored, which lets menu callers pass null for silent mode
     * changes.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The seek bar is looked up again on every call. With the service on this playlist and
     * prepared, the bar's maximum is the duration, a position of -1 shows 0:00, and
     * progressUpdater starts when playing. The title is replaced only when there is no cached
     * title view, no status yet, or the status is no_track, so an error or broadcast title stays.
     * Otherwise the controls go idle.
     */
    private void updateSeekAndTitle() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags act: the service seeks when it plays this playlist, and the time
                // label follows the drag in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar sb) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar sb) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                hideTrackProgress();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Ticks every 1000 ms while the service reports playing, and stops rescheduling once it is
     * not, once seekBar is nulled in onStop, or once the service reference is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Needs currentTimeView to have been resolved; it stops the pause blinker and leaves the time
     * label visible.
     */
    private void hideTrackProgress() {
        if ((progressBlinker != null) && (currentTimeView != null)) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Blinks the current time while paused; each run flips the label, and blinkVisible holds the
     * visibility the next run applies.
     */
    private BlinkController progressBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the controls, starts the blinker if paused on this playlist, then reconciles
     * playlists: a service without tracks gets ours; the same playlist makes this screen adopt the
     * service's object; a different non-empty one is left alone. Autoplay then runs, a requested
     * track before track 0, and unlike refreshPlaylistView it does not check the service state
     * first.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateSeekAndTitle();

            if ((audioService != null) && isPlayingThisPlaylist()) {
                AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                if (playbackState == AudioService.PlaybackState.Paused) {
                    if (progressBlinker != null) {
                        progressBlinker.start();
                    }
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // it's the same playlist, so use the service playlist
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // Autoplay needs the local playlist, so on a managed load it waits for
                // refreshPlaylistView instead.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are updated on every connection, even without a playlist, from the saved
            // modes.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIndicator(shuffleMode);

            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Selects the shared cache file, merges this screen's own cache file into it, then starts
     * CacheSyncTask to reconcile item states. The task's activity field must be set before
     * execute, since doInBackground reads it immediately.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audio496641_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio496641.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingCacheHelper = null;
        }
    };

    /**
     * Asks the manager service to load Audio496641_playlist.json with the given maximum age in
     * milliseconds; the load broadcasts are handled by PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAgeMsecs) {
        Intent loadIntent = new Intent("com.quarero.Tembang.Lawas.Malaysia.Audio496641.PlaylistManager.action.LOAD", null, this, Audio496641_PlaylistManager.class);
        loadIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.FILENAME", "Audio496641_playlist.json");
        loadIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMsecs);
        startService(loadIntent);
    }

    /**
     * Builds "title (album, artist, year)" using only the parts that are present, then appends a
     * remote item's URI after a space. Example: title "Song", artist "Band", nothing else, local
     * file gives "Song (Band)". An empty or null title uses the URI alone. The result is always
     * wrapped in listening_to.
     */
    private String buildNowPlayingText(AudioItem track) {
        String text = "";
        if (track != null) {
            text = track.title;
            if ((text != null) && (text.length() > 0)) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;

                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (track.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += track.uri;
                }
            } else {
                String uri = track.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    text = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    private static String notifyPlaybackEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The playlist is handed over through setCurrentPlaylist before the SAVE intent starts, and
     * the same filename as the load and expand paths is used.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.quarero.Tembang.Lawas.Malaysia.Audio496641.PlaylistManager.action.SAVE", null, this, Audio496641_PlaylistManager.class);
        saveIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.FILENAME", "Audio496641_playlist.json");
        Audio496641_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Preferences win. loadSavedRepeatMode returns null only when getPrefs does, so the playlist
     * and service fallbacks run just in that case; a missing key already yields OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * The mode preferences live in this named file, separate from the activity-private preferences
     * used for the list scroll.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.quarero.Tembang.Lawas.Malaysia.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String savedPlaylistRepeat = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // A stored name that is not a RepeatMode constant makes valueOf throw
            // IllegalArgumentException.
            mode = Playlist.RepeatMode.valueOf(savedPlaylistRepeat);
        }
        return mode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String savedPlaylistMode= prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // A stored name that is not a ShuffleMode constant makes valueOf throw
            // IllegalArgumentException.
            mode = Playlist.ShuffleMode.valueOf(savedPlaylistMode);
        }
        return mode;
    }

    /**
     * Checks in order: storage mounted, a playlist, a valid index with an item, not a live stream,
     * and for type 1 isWifiOrNotPhone; each failure shows a toast. On success the item, the
     * playlist folder and the type go to SetRingtoneService.
     */
    private void setAsRingtoneOrSound(final int trackIndex, final int type) {
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // type 1 is a ringtone, which needs a phone
                        if (isWifiOrNotPhone() || (type != 1)) {
                            Intent setIntent = new Intent(this, SetRingtoneService.class);
                            setIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.SetRingtoneService.AUDIO_ITEM", audioItem);
                            setIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(setIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only types 1, 2 and 4 have names; anything else throws, and the callers in this class pass
     * only these three.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the playlist, then scrolls to the
     * saved row. Autoplay runs here only when the service is already connected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio496641));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if ((playlist != null) && (audioService != null)) {
            // The intent's track is consumed whether or not it plays. Playback starts only while
            // the service is stopped, or while it is paused on a different playlist.
            if (autoPlayTrack >= 0) {
                // consume the intent value
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                // play the first track in the playlist
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Sets the local index, then reads the item from the adapter, so the adapter must already show
     * this playlist; a null item sends nothing. The service gets the playlist and a play intent
     * for the index. When not bound, the same intent binds it and onServiceConnected updates the
     * screen; otherwise the screen updates now.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem audioItem = null;

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        }

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoStart(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.TRACK_INDEX", trackIndex);

                startService(playIntent);

                // Dropping the cached title view makes updateSeekAndTitle treat the title as unset
                // and show the service's now-playing text.
                titleView = null;
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekAndTitle();
                }
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when none is) and, with a playlist, its playback state
     * and current index in activity-private preferences; restoreListScroll reads back only
     * listIndex.
     */
    private void saveListScroll() {
        if ((layoutManager != null)) {
            int lastScrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();   // returns -1 if nothing visible
            if (lastScrollPosition == -1) {
                lastScrollPosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", lastScrollPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Puts a named playlist with the current modes into the manager's slot, then starts EXPAND
     * with the four resource array ids, the filename and SAVE_AFTER_EXPANDING. The refresh
     * progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.quarero.Tembang.Lawas.Malaysia.Audio496641.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio496641_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio496641/playlist_931864_245788_496641";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio496641_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio496641_track_files);
        expandIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio496641_track_titles);
        expandIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio496641_track_descriptions);
        expandIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio496641_track_types);
        expandIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.FILENAME", "Audio496641_playlist.json");
        expandIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshItem();
    }

    // If the service is playing another copy of this playlist, point the new playlist at the
    // track the service is playing, then hand the new playlist to the service.
    private void attachPlaylistToService(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // A service playlist equal to ours needs no index lookup; a service playlist for a
                // different playlist makes the method return without handing anything over.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only while the new playlist has the item
                    // the service is playing there. Otherwise the item is looked up in the new
                    // playlist, first by item and then by URI. -1 means not found, and then the new
                    // playlist's current index is left unchanged.
                    if ((serviceIndex == -1)
                            || !AudioItem.areSame(newPlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            serviceIndex = newPlaylist.indexOf(currentItem);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // Copies the service's playback state whenever the service had a playlist, so the
                // new list reflects play or pause status.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The new playlist goes to the service even when the service had none, starting from
            // position 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    // true if the cached copy of the given path exists on disk
    private boolean isCacheFilePresent(String path) {
        return (audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(audioCacheService.getCachedPath(path)).exists();
    }

    /**
     * True only for a non-null string different from lastHtml; a null stream URI gives false, so
     * its details are never fetched.
     */
    private boolean isNewHtml(String htmlText) {
        return ((htmlText != null) && !htmlText.equals(lastHtml));
    }

    /**
     * Called from the fetch callbacks. It clears the task and pending item at once, then posts the
     * dialog work to the main thread: remove progress dialog 3, fill the fields, and show dialog
     * 2, whose onPrepareDialog reads them.
     */
    void showTrackInfoDialog(final AudioItem audioItem, final StreamInfo trackInfo) {
        metadataTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing rather than dismissing makes the next showDialog(3) build a fresh
                    // progress dialog.
                    removeDialog(3);
                    // This is a reference comparison, so only the very object returned by
                    // StreamInfo.empty() counts as having no info. Any other instance, even one
                    // with empty text, takes the detailed branch and fills in the listener lines.
                    if ((trackInfo != null) && (trackInfo != StreamInfo.empty())) {
                        // Example: item title "T" and song title "S" give "T", two line
                        // separators, "S". The stream text has five lines: status, current and
                        // unique listeners, peak, maximum and bitrate, with no trailing separator.
                        String nl = System.getProperty("line.separator");
                        trackInfoTitle = audioItem.title;
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle += nl + nl + trackInfo.getSongTitle();
                        }
                        trackInfoShoutcast = "";
                        trackInfoShoutcast += getString((trackInfo.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + nl;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + nl;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + nl;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // This path always clears artist, album and year, so dialogs opened from it
                    // hide those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Managed dialog ids: 2 is the info dialog, whose inflated view is kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState; 3 is the indeterminate progress shown while details
     * load. OK and cancel both clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling with a task running stops it, drops the pending item and removes the
                // dialog; without a task the dialog is only dismissed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;

                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before every display of a managed dialog. For 2 it fills the five sections, each shown
     * only when its text is non-empty, with track_has_no_title as the title fallback. For 3 it
     * starts the fetch, so each showDialog(3) begins a new one for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    title.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                View descHeading = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                TextView desc = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.VISIBLE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }
                    if (desc != null) {
                        desc.setText(trackInfoDescription);
                        desc.setVisibility(View.VISIBLE);
                        // Posting the scroll lets it run after the new text is laid out; the
                        // offset comes from the bundle or is 0 for a new dialog.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }
                    if (desc != null) {
                        desc.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams fetch remote details unless isNewHtml rejects the URI; assets open a
            // descriptor from the app's assets, and other items use FileTrackInfoTask. Both
            // non-stream tasks end in showTrackInfoDialog with StreamInfo.empty(), so the dialog
            // shows the item's title and description.
            if (pendingTrackItem != null) {
                final AudioItem audioItem = pendingTrackItem;
                if (audioItem.type.isLiveStream()) {
                    String streamUri = audioItem.uri;
                    boolean newHtml = isNewHtml(streamUri);
                    if (newHtml) {
                        pendingTrackItem = audioItem;
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(new RemoteTrackInfoTask.ExpansionCallback() {
                            @Override
                            public void onTrackInfo(StreamInfo trackInfo) {
                                showTrackInfoDialog(audioItem, trackInfo);
                            }
                            @Override
                            public void onError(String uri, int errorCode) {
                                // Only bad-page and HTTP-status errors record the URI in lastHtml;
                                // other error codes leave it unchanged.
                                if (errorCode == RemoteTrackInfoTask.ERROR_BAD_PAGE || errorCode == RemoteTrackInfoTask.ERROR_HTTP_STATUS)
                                lastHtml = uri;
                            }
                        });
                        metadataTask = remoteTask;
                        remoteTask.execute(streamUri);
                    } else {
                        showTrackInfoDialog(audioItem, StreamInfo.empty());
                    }
                } else {
                    pendingTrackItem = audioItem;
                    MetadataCallback callback = new MetadataCallback() {
                        @Override
                        public void onMetadata(TrackInfo trackInfo) {
                            showTrackInfoDialog(audioItem, StreamInfo.empty());
                        }
                    };
                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        metadataTask = assetTask;
                        try {
                            String trackPath = audioItem.uri;
                            String folderName = playlist.folder;
                            // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null
                            // or empty folder keeps the uri as it is. playlist must be non-null
                            // here.
                            if ((folderName != null) && !"".equals(folderName)) {
                                trackPath = folderName + "/" + trackPath;
                            }
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(trackPath);
                            assetTask.execute(assetFileDescriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        removeDialog(2);
                                        showingTrackInfo = true;
                                        trackInfoTitle = audioItem.title;
                                        trackInfoDescription = "";
                                        trackInfoShoutcast = getString(R.string.metadata_could_not_load_url);
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        FileTrackInfoTask fileTask = new FileTrackInfoTask(callback);
                        metadataTask = fileTask;
                        fileTask.execute(audioItem.uri);
                    }
                }
            } else if (handler != null) {
                // Without a pending item, dialog 2 opens with the no-info title and empty
                // sections.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(2);
                        showingTrackInfo = true;
                        trackInfoTitle = getString(R.string.metadata_track_has_no_info);
                        trackInfoDescription = "";
                        trackInfoShoutcast = "";
                        showDialog(2);
                    }
                });
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service plays this playlist, which also requires a
     * bound service. STATE_CHANGED sets the controls per state and redraws the list;
     * POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR puts the
     * message in the title slot.
     */
    public class AudioServiceReceiver  extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
            if (!isPlayingThisPlaylist) {
                return;
            }
            if ("com.quarero.Tembang.Lawas.Malaysia.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.quarero.Tembang.Lawas.Malaysia.extra.STATE");
                intent.getIntExtra("com.quarero.Tembang.Lawas.Malaysia.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name; valueOf throws on null or unknown
                // names.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                switch (newState) {
                    // Preparing already shows the pause button and resets the time, before any
                    // position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        hideTrackProgress();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // The title is blanked only when it is not already no_track, so an idle screen
                    // keeps its no-track label.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        hideTrackProgress();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        // updateSeekAndTitle reads duration and position and restarts the
                        // one-second progress ticks.
                        updateSeekAndTitle();
                        updatePlayPauseButtons(true);
                        hideTrackProgress();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.quarero.Tembang.Lawas.Malaysia.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.quarero.Tembang.Lawas.Malaysia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.quarero.Tembang.Lawas.Malaysia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.quarero.Tembang.Lawas.Malaysia.extra.NOW_PLAYING_TEXT");
                // Example: empty text becomes no_track; non-empty text while the service is
                // stopped becomes "" unless the current status is no_track.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitleText(nowPlayingText);
            } else if ("com.quarero.Tembang.Lawas.Malaysia.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.quarero.Tembang.Lawas.Malaysia.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.quarero.Tembang.Lawas.Malaysia.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quarero.Tembang.Lawas.Malaysia.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.quarero.Tembang.Lawas.Malaysia.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * LOADED and EXPANDED take the manager's playlist, apply the saved modes, attach it to the
     * service and refresh the list and indicators. isPlayingThisPlaylist is taken before the swap,
     * against the old playlist, and also counts a service with no playlist; when true, the service
     * gets the new playlist again after attaching. NOT_LOADED starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quarero.Tembang.Lawas.Malaysia.Audio496641.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isPlayingThisPlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist))));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio496641_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A freshly loaded playlist is written back at once through the manager.
                    savePlaylist();

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekAndTitle();
                    if ((audioService != null) && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                        if (playbackState == AudioService.PlaybackState.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.quarero.Tembang.Lawas.Malaysia.Audio496641.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.quarero.Tembang.Lawas.Malaysia.Audio496641.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingThisPlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist))));
                Playlist.RepeatMode repeatMode =getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio496641_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                }
                // Progress is hidden after an expansion even when the manager had no playlist to
                // give.
                hideRefreshItem();
            } else if ("com.quarero.Tembang.Lawas.Malaysia.Audio496641.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.quarero.Tembang.Lawas.Malaysia.Audio496641.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must be a PlaylistStatus name; only ERROR_EXPANDING changes
                    // the screen, by hiding the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Synchronizes the cache flags and states of the playlist items in the background.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
        /**
         * Must be set before execute; doInBackground reads the activity's playlist and both
         * service references directly.
         */
        Audio496641 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on a background thread and returns true when any cache state changed. A
         * DOWNLOADED-state entry is marked cached when its file is present and cache is allowed,
         * otherwise reset to NONE. With the service bound, queued entries download when allowed,
         * stale PLAYING or STREAMING entries become STOPPED, and the current track of this
         * playlist gets STREAMING, PLAYING or PAUSED.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean inWifi = NetworkPolicy.isCacheAllowed();
                boolean autoDownload = NetworkPolicy.isDownloadAllowed();

                if (activity.audioService != null) {
                    AudioItem currentItem;
                    boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (isPlayingThisPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // With another playlist playing, isPlayingThisPlaylist is false, so every
                        // PLAYING or STREAMING entry in this list is set to STOPPED.
                        currentItem = AudioItem.empty();
                    }
                    int rows = activity.playlist.size();
                    for (int i = 0; (i < rows) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uriString = item.uri;
                            boolean isCurrent = item.isSameTrack(currentItem);

                            if (activity.audioCacheService.hasItem(uriString)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uriString);

                                // Pinned entries are unpinned unless isCacheAllowed holds and the
                                // cached file exists.
                                if (cacheItem.downloaded) {
                                    boolean resultOkay = inWifi && activity.isCacheFilePresent(cacheItem.fileName);
                                    if (!resultOkay) {
                                        activity.audioCacheService.setCached(uriString, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloadedFilePresent = inWifi && activity.isCacheFilePresent(cacheItem.fileName);
                                    if (downloadedFilePresent) {
                                        activity.audioCacheService.setCached(uriString, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                CacheItem.CacheState cacheItemState = cacheItem.state;

                                if (autoDownload && (cacheItemState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (((cacheItemState == CacheItem.CacheState.PLAYING) || (cacheItemState == CacheItem.CacheState.STREAMING))) {
                                    if (!isPlayingThisPlaylist || !isCurrent) {
                                        activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            if (isPlayingThisPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the cached and downloaded flags are
                    // reconciled; no status is set to playing or stopped.
                    int rows = activity.playlist.size();
                    for (int i = 0; (i < rows) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uriString = item.uri;
                            if (activity.audioCacheService.hasItem(uriString)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uriString);
                                if (cacheItem.downloaded) {
                                    boolean resultOkay = inWifi && activity.isCacheFilePresent(cacheItem.fileName);
                                    if (!resultOkay) {
                                        activity.audioCacheService.setCached(uriString, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloadedFilePresent = inWifi && activity.isCacheFilePresent(cacheItem.fileName);
                                    if (downloadedFilePresent) {
                                        activity.audioCacheService.setCached(uriString, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }

            return result;
        }

        /**
         * The list is redrawn once, and only when something changed and the task was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object oResult) {
            boolean result = (Boolean) oResult;
            if (!isCancelled()) {
                if (result && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

}
