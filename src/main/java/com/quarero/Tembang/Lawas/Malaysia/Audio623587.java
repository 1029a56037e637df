/*
 * Runs a music player screen that lists audio tracks, binds to a playback service and a cache
 * service, and mirrors their state in a seek bar, play and pause buttons, a title line and shuffle
 * and repeat indicators. The track list is either built directly from resource arrays or, when
 * expandable, loaded, expanded and saved by a playlist manager service; that service answers
 * through local broadcasts handled by PlaylistManagerReceiver. Playback commands go to the service
 * as intents, and its state changes come back through AudioServiceReceiver. Shuffle and repeat
 * modes are kept in shared preferences and reapplied to both the local and the service playlist.
 * Service bindings and broadcast receivers are set up in onStart and released in onStop, and each
 * cache connection starts a background task that reconciles cache records with files on disk.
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
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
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

import com.quarero.Tembang.Lawas.Malaysia.AudioService.PlaybackState;
import com.quarero.Tembang.Lawas.Malaysia.Playlist.AdvanceReason;
import com.quarero.Tembang.Lawas.Malaysia.Playlist.ExpansionMode;
import com.quarero.Tembang.Lawas.Malaysia.Playlist.PlaylistExpander;
import com.quarero.Tembang.Lawas.Malaysia.Playlist.RepeatMode;
import com.quarero.Tembang.Lawas.Malaysia.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the transport and indicator buttons wired in onCreate, and as
 * the item-click and context-menu listener for the playlist adapter, which receives this activity
 * in its constructor from refreshPlaylistView. A row click plays that track, and its context menu
 * carries the row index as the item id of every entry.
 */
public class Audio623587 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Names the shared preferences file that holds the shuffle and repeat modes. The list scroll
     * position is stored elsewhere, through getPreferences, which uses a file private to this
     * activity.
     */
    private static final String PREFS_NAME = "com.quarero.Tembang.Lawas.Malaysia.AudioActivity";
    /**
     * Preference keys for the two modes; the stored values are enum constant names read back with
     * valueOf, so a stored name that no longer matches a constant makes valueOf throw
     * IllegalArgumentException.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Keys written by saveListPosition. Within this class only LIST_INDEX is read back, by
     * restoreListPosition, to scroll the list to the saved row.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    /**
     * File name handed to the playlist manager service for load, save and expand requests, so all
     * three work on the same stored list.
     */
    private static final String PLAYLIST_FILENAME = "Audio623587_playlist.json";
    /**
     * Cache record merged into the cache service as soon as it connects, before CacheSyncTask
     * reconciles item states.
     */
    private static final String CACHE_FILENAME = "Audio623587_cache.dat";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 milliseconds, which still fits in an int before widening to
     * long. It is the maximum age passed to loadPlaylist on a normal start and on restart after a
     * save.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 1 day
    /**
     * Name given to every playlist this screen builds through PlaylistExpander, both in onCreate
     * and in expandPlaylist.
     */
    private static final String PLAYLIST_ID =
            "Audio623587/playlist_931864_245788_623587";
    /**
     * Ids for the legacy managed dialogs: showDialog creates them once through onCreateDialog and
     * fills them on every show through onPrepareDialog; removeDialog discards them so the next
     * show builds them again.
     */
    static final int DIALOG_TRACK_INFO_ID = 2;
    static final int DIALOG_GETTING_TRACK_INFO_ID = 3;
    /**
     * Request code for the system write-settings screen started by promptWriteSettings;
     * onActivityResult matches on it to resume a pending ringtone request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    // Context menu groups; the ringtone groups double as permission request codes.
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_SET_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    /**
     * Group for the track info entry; the item id of every context menu entry carries the track
     * index, so the group alone selects the action.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;
    /**
     * Cache-related groups handled in onContextItemSelected; each acts on the playlist item whose
     * index is the menu item id.
     */
    private static final int CACHE_KEEP_MENU_GROUP = 11;
    private static final int CACHE_DOWNLOAD_MENU_GROUP = 12;
    private static final int CACHE_CANCEL_MENU_GROUP = 13;
    private static final int CACHE_PLAY_MENU_GROUP = 14;
    private static final int PLAY_LIVE_STREAM_GROUP = 15;
    private static final int CACHE_PAUSE_MENU_GROUP = 16;
    private static final int CACHE_STOP_MENU_GROUP = 17;
    private static final int CACHE_RESTART_MENU_GROUP = 18;
    private static final int CACHE_DELETE_MENU_GROUP = 19;
    /**
     * Shared by all instances of this screen; isParentReachable asks it whether a parent screen
     * can be navigated to.
     */
    private static ParentChecker parentChecker =
            new ParentChecker();
    /**
     * Contents of the track info dialog. They are set by showTrackInfo, read by onPrepareDialog,
     * saved in onSaveInstanceState and restored in onCreate, so an open dialog shows the same text
     * after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; non-null while a fetch is meant to run. It is saved as
     * a parcelable, and a restored non-null value can make onCreate load the playlist with a
     * maximum age of zero.
     */
    AudioItem trackInfoItem;
    /**
     * Background task fetching track details; cancelled when the progress dialog is cancelled or
     * the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last stream whose details page could not be read; isNewHtml skips a fresh request
     * for that uri. Declared volatile so a write made on another thread is seen by the main
     * thread.
     */
    volatile String lastBadHtml;
    /**
     * True from showTrackInfo until the info dialog is confirmed or cancelled; onPrepareDialog
     * fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * -1 marks the colour as not yet resolved; onCreate fills it from AppNames, and both share
     * actions pass it when asking for the app name.
     */
    int themeColor = -1;
    private int toolbarColor;
    /**
     * Mirror of the title text last set through setTrackTitle. Comparisons with the no_track
     * string decide whether a fresh now-playing text should replace it, and it is saved across
     * recreation.
     */
    private String statusText;
    /**
     * Playback service, set when the binding connects and cleared in onDestroy. Almost every
     * method tests it for null, since the binding is asynchronous and may not have completed yet.
     */
    private AudioService audioService;
    private AudioServiceReceiver serviceReceiver;
    /**
     * True between the cache service connecting and onStop unbinding it or the connection
     * dropping.
     */
    private boolean isCacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cache reconciliation task started when the cache service connects; cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * True when the track resources can be expanded by the playlist manager; the list is then
     * loaded, saved and refreshed through that service instead of being built directly.
     */
    private boolean playlistExpandable;
    /**
     * Asks for playback from the first track once both the playlist and the service are available;
     * onServiceConnected or refreshPlaylistView, whichever finds both first, consumes and clears
     * it.
     */
    private boolean startPlaybackPending;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action of the options menu; null until onCreateOptionsMenu runs, and null when the
     * menu has no refresh action.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshMenu runs before the menu exists, so onCreateOptionsMenu can expand the
     * refresh action late.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh action; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Playlist shown in the list. After a load or expansion it is replaced by the manager's list,
     * and when the service already holds the same playlist the service's object is adopted so both
     * refer to one instance.
     */
    private Playlist playlist;
    private AudioCacheApi cacheMonitor;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Ringtone request kept across the permission dialogs: the menu group, which is also the
     * permission request code, and the track index. -1 in either means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tints for controls and indicators; applyToolbarTheme replaces both before they are used,
     * first from onCreate and again when the toolbar swatch is ready.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * isServiceBindRequested is set as soon as bindService is called and isServiceBound only when
     * the connection arrives; onStop unbinds if either is set, and onStart binds only if neither
     * is.
     */
    private boolean isServiceBound = false;
    private boolean isServiceBindRequested = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Created while the activity is constructed on the main thread, so it posts to the main
     * looper; used to move dialog changes out of the current call.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index requested through the AutoPlayTrack intent extra on a fresh start; -1 when none.
     * It is cleared once used so the request is not replayed.
     */
    private int autoPlayTrack = -1;
    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The binder must be a ServiceBinder; any other binder type would make this cast throw
            // ClassCastException.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            isServiceBound = true;
            // The UI is refreshed before the playlists are reconciled; if the service does not yet
            // hold this list, updatePlaybackUi shows the idle state.
            updatePlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist()) {
                PlaybackState playbackState =
                        audioService.getPlaybackState();
                // A paused service is signalled by blinking the elapsed-time text.
                if (playbackState == PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // An empty service gets this screen's playlist without starting playback;
                // startPosition 0 and autoStart false go with every handover in this class.
                if (serviceList == null || serviceList.size() == 0) {
                    // Playlist has not been set yet so set
                    // it to playback service.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    // The playlist provided by the manager
                    // matches the one in the service.
                    playlist = serviceList;
                    // Adopting the service's instance means index changes made on either side are
                    // seen by both, and the adapter is pointed at it so the rows show the
                    // service's current track.
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // An explicit AutoPlayTrack index wins over a plain start request, and both are
                // cleared so refreshPlaylistView does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    // Start playback from the beginning.
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
            // Indicators are redrawn from the stored preferences, which getShuffleMode and
            // getRepeatMode read before looking at the playlist or the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            isServiceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Same binder contract as the playback connection.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            isCacheServiceBound = true;
            // The cache service is pointed at its working file and this screen's cache record is
            // merged in before reconciliation starts.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile(CACHE_FILENAME);
            // A new task is created per connection because an AsyncTask can execute only once;
            // activity must be assigned before execute, since doInBackground reads the playlist
            // and services through it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio623587.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            isCacheServiceBound = false;
            // cacheMonitor is dropped with the connection; audioCacheService keeps its reference.
            cacheMonitor = null;
        }
    };
    /**
     * Each tick flips the elapsed-time text between visible and invisible; visible starts false,
     * so the first tick hides it. stopBlinking stops the controller and forces the text back to
     * visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        private boolean visible = false;

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(visible ? View.VISIBLE
                        : View.INVISIBLE);
                visible = !visible;
            }
        }
    });
    /**
     * Refreshes the seek bar and elapsed time, then reposts itself one second later while the
     * service is playing. The loop ends once playback stops or onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int position = audioService.getPosition();
            // -1 means the position is unknown; the elapsed time then reads 0:00.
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
    };

    /**
     * Builds the share text for one item. For title Song, artist A, no album and year 1970 the
     * core is Song (A, 1970); with only a year it is Song (1970). A remote item gets a space and
     * its uri appended, and an item without a title contributes just its uri. The core is finally
     * placed into the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String status = "";
        String name = "";
        String artist = "";
        String album = "";
        String year = "";

        if (audioItem != null) {
            name = audioItem.title;
            if (name != null && name.length() > 0) {
                artist = audioItem.artist;
                album = audioItem.album;
                year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parenthesised part lists whichever of artist, album and year are present,
                // comma separated, in that order; with none of them the title stands alone.
                if (hasArtist || hasAlbum || hasYear) {
                    status += name + " (";
                    if (hasArtist) {
                        status += artist;
                        if (hasAlbum) {
                            status += ", " + album;
                        }
                        if (hasYear) {
                            status += ", " + year;
                        }
                    } else if (hasAlbum) {
                        status += album;
                        if (hasYear) {
                            status += ", " + year;
                        }
                    } else if (hasYear) {
                        status += year;
                    }
                    status += ")";
                } else {
                    status += name;
                }
                // Remote items get their uri appended so the shared text points at the stream.
                if (audioItem.isRemote()) {
                    if (status.length() > 0) {
                        status += " ";
                    }
                    status += audioItem.uri;
                }
            } else {
                String nowPlaying = audioItem.uri;
                if (nowPlaying != null && nowPlaying.length() > 0) {
                    status += audioItem.uri;
                }
            }
        }
        // Even an empty core still goes through the format string, so callers receive the
        // surrounding text with nothing inserted.
        return getString(R.string.listening_to, status);
    }

    /**
     * Second step of setting a ringtone, after the write-settings check. It stores the request as
     * pending, then acts at once when WRITE_EXTERNAL_STORAGE is already granted, or asks for it,
     * first through an explanatory dialog when the system says one should be shown. The menu group
     * doubles as the permission request code, so onRequestPermissionsResult can tell which sound
     * type was asked for.
     */
    private void setSoundWithPermission(int requestCode, int itemIndex) {
        pendingRingtoneType = requestCode;
        pendingItemIndex = itemIndex;
        boolean granted = android.support.v4.content.ContextCompat.checkSelfPermission(Audio623587.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
        if (!granted) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    Audio623587.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user before requesting
                // the permission again.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // The positive button leads on to the system request; any other
                                // button drops the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Show the system permission
                                        // request dialog.
                                        ActivityCompat.requestPermissions(
                                                Audio623587.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // Request the permission directly.
                ActivityCompat.requestPermissions(Audio623587.this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);

            }
        } else {
            // Permission has already been granted.
            switch (requestCode) {
                case MENU_GROUP_SET_RINGTONE:
                    setRingtone(itemIndex,
                            RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_GROUP_SET_NOTIFICATION_SOUND:
                    setRingtone(itemIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_GROUP_SET_ALARM_SOUND:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the maximum
     * acceptable age. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver, and the latter triggers a full expansion.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent loadIntent = new Intent("com.quarero.Tembang.Lawas.Malaysia.Audio623587.PlaylistManager.action.LOAD",
                null, this, Audio623587_PlaylistManager.class);
        loadIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        loadIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(loadIntent);
    }

    /**
     * Finishes a track info fetch. Task and item are cleared at once, so onSaveInstanceState no
     * longer stores a fetch in progress; the dialog switch is posted to the handler so it runs on
     * the main thread after the current call returns.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed so the next fetch
                    // builds and prepares a fresh one.
                    removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                    String shoutcast = "";

                    // StreamInfo.empty() is compared by identity, so only that exact object counts
                    // as "no info". Example: a null info or the empty object shows just item.title
                    // with no listener statistics.
                    if (info != null && info != StreamInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // With song title Live Now and item title Radio, the title becomes Radio,
                        // two line separators, then Live Now; with an empty song title it is just
                        // Radio.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine
                                    + newLine + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // online is treated as a flag: any non-zero value selects the online
                        // status text. The block then lists current and unique listeners, peak,
                        // maximum and bitrate, one per line.
                        shoutcast = getString(info.online != 0 ?
                                        R.string.metadata_status_online
                                            : R.string.metadata_status_offline)
                                    + newLine
                                    + getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners)
                                    + newLine
                                    + getString(R.string.metadata_peak_listeners,
                                        info.peakListeners)
                                    + newLine
                                    + getString(R.string.metadata_max_listeners,
                                        info.maxListeners)
                                    + newLine
                                    + getString(R.string.metadata_bitrate,
                                        info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;

                    // Artist, album and year are blanked here, so onPrepareDialog hides those
                    // sections; only title, listener statistics and description can appear.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // All fields are set before showDialog because onPrepareDialog reads them when
                    // the dialog is shown.
                    showDialog(DIALOG_TRACK_INFO_ID);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to both the local playlist and the service's playlist, redraws the
     * indicator and stores the mode. A non-empty status is shown as a toast; the options menu
     * passes null to stay silent.
     */
    private void setPlaylistShuffle(ShuffleMode shuffleMode, String status) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;

        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }

        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // When the service list already has the order just produced for the local list,
                // shuffling it again would make the two disagree, so hasSameOrder gates a second
                // shuffle.
                boolean sameList = false;
                if (playlist != null) {
                    if (serviceList.hasSameOrder(playlist)) {
                        // No need to shuffle, it was just shuffled.
                        sameList = true;
                    }
                }
                if (!sameList) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // Stored as the enum name so loadShuffleModePref can read it back with valueOf;
                // commit writes synchronously.
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * Tints the shuffle button: primary colour when shuffling, accent colour otherwise. Returns
     * quietly when the controls layout lacks the button.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton imageButton =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton == null) {
            return;
        }

        int colorValue;

        // SHUFFLE keeps whatever drawable is set and only changes the tint; SEQUENTIAL resets the
        // drawable; any other mode gets the accent tint and returns early.
        switch (shuffleMode) {
            case SHUFFLE:
                colorValue = primaryColor;
                break;
            case SEQUENTIAL:
                imageButton.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                colorValue = accentColor;
                break;
            default:
                imageButton.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        imageButton.setColorFilter(colorValue, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Shows the repeat state: ONE_TRACK uses the repeat-one icon, ALL_TRACKS and OFF the plain
     * repeat icon; both repeating modes end with the primary tint and OFF with the accent tint.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView imageView =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView == null) {
            return;
        }

        int colorValue;

        switch (repeatMode) {
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this,
                        R.attr.colorPrimary));
                colorValue = primaryColor;
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                colorValue = primaryColor;
                break;
            case OFF:
                imageView.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                colorValue = accentColor;
                break;
            default:
                imageView.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        imageView.setColorFilter(colorValue, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies a repeat mode to the service and the local playlist, redraws the indicator and
     * stores the mode's name. A non-empty status is shown as a toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String status) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * The same click listener serves both buttons, so each caller switches on which to tell OK
     * from Cancel; dismissing with the back key reaches cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {

        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * Shows one of the play and pause buttons and hides the other. Pause appears only when the
     * service is playing and the playlist it holds is this screen's, so playback of another list
     * still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Tells whether the cache service maps path to a file that exists on disk; false when the
     * service is not bound or path is null or empty.
     */
    private boolean hasCachedFile(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedPath(path)).exists();
    }

    /**
     * True for any non-null uri other than the last one whose details page failed; while
     * lastBadHtml is null every non-null uri counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * First step of setting a ringtone when the app may not write system settings. It stores the
     * request as pending and, on OK, opens the system screen for this package; onActivityResult
     * picks the pending request up again when that screen returns.
     */
    private void promptWriteSettings(final int requestCode, final int itemIndex) {
        pendingRingtoneType = requestCode;
        pendingItemIndex = itemIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent writeSettingsIntent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeSettingsIntent
                                        .setData(Uri
                                                .parse("package:com.quarero.Tembang.Lawas.Malaysia"));
                                startActivityForResult(writeSettingsIntent,
                                        REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    // Hands the loaded playlist to the service, keeping the current track
    // selected if it is part of the loaded playlist.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                // Playlist.prepare is called before any of the comparisons below.
                Playlist.prepare();

                // When the service list equals this screen's list the index search is skipped.
                // Otherwise a service list that is a different playlist altogether is left alone
                // and the method returns without handing anything over.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // Check if current track exists at the
                    // current index.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's current index is kept only if the loaded list holds the same
                    // item there. Example: the service is on index 3 but the loaded list holds
                    // another item at 3; the search by item, then by uri, supplies the new index,
                    // and a result of -1 leaves the loaded list's index unchanged.
                    if (currentIndex == -1 || !AudioItem.areSame(
                            loadedPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        // Look for the current item at some other index.
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentIndex = loadedPlaylist.indexOf(audioItem);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The loaded list inherits the service's playback state so the rows show the right
                // play or pause state.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Reached also when the service held no playlist; the loaded list is then handed over
            // directly.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Displays a short message on the screen for the user.
     *
     * @param message the message to show, if there is one
     */
    private void showToast(String message) {
        // One Toast is created lazily and reused; each call swaps its text and shows it again.
        if (message == null || message.length() == 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(Audio623587.this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Derives the control colours and applies them. newColor -1 means take the primary colour from
     * the toolbar theme attribute; any other value is used as is. The accent colour is a contrast
     * colour for the primary one when a toolbar theme exists, otherwise equal to it. Transport
     * buttons, title and times get the primary tint; the shuffle and repeat indicators get the
     * accent tint.
     */
    private void applyToolbarTheme(int newColor) {
        if (newColor == -1) {
            // Theme colors
            int toolbarTheme = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);
            // A zero resource id means no toolbar theme is defined; primaryColor then keeps its
            // previous value.
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = newColor;
        }

        accentColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getContrastColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        ImageView buttonView = (ImageView) findViewById(R.id.play);
        if (buttonView != null) {
            buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        buttonView = (ImageView) findViewById(R.id.pause);
        if (buttonView != null) {
            buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        buttonView = (ImageView) findViewById(R.id.prev);
        if (buttonView != null) {
            buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        buttonView = (ImageView) findViewById(R.id.next);
        if (buttonView != null) {
            buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        buttonView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (buttonView != null) {
            buttonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        buttonView = (ImageView) findViewById(R.id.indicator_repeat);
        if (buttonView != null) {
            buttonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Validates the request and hands it to SetRingtoneService, which receives the item, the
     * playlist folder and the RingtoneManager type. The checks run in order: external storage
     * mounted, playlist present, index valid, item not a live stream, and for ringtones a device
     * with telephony. Each failure shows a long toast and stops.
     */
    private void setRingtone(int itemIndex, int ringtoneType) {
        if (!isStorageMounted()) {
            String error =
                    getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType));
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem selectedItem = null;
            if (playlist.isValidIndex(itemIndex)) {
                selectedItem = playlist.getItem(itemIndex);
            }
            if (selectedItem != null) {
                if (selectedItem.type.isLiveStream()) {
                    String error =
                            getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(ringtoneType));
                    Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                } else {
                    if (hasTelephony() == false
                            && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.quarero.Tembang.Lawas.Malaysia.SetRingtoneService.AUDIO_ITEM",
                                selectedItem);
                        intent.putExtra("com.quarero.Tembang.Lawas.Malaysia.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.quarero.Tembang.Lawas.Malaysia.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * A missing TelephonyManager counts as telephony present; only a phone type of PHONE_TYPE_NONE
     * counts as absent, which hides the ringtone menu entry and makes setRingtone refuse
     * ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Looks the view up lazily and caches it; setCurrentTimeText and setTrackTitle follow the same
     * pattern, and onStop clears the cached title view so it is found again.
     */
    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Starts playback of one track. The index is set on the local playlist, the item is fetched
     * through the adapter, and nothing more happens if the adapter has no item there. The service
     * then receives the whole playlist and a play intent carrying the index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        }

        if (audioItem == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent startIntent = new Intent(audioService.getPlayAction(),
                    null, Audio623587.this, audioService.getClass());
            startIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.TRACK_INDEX", index);
            startService(startIntent);
            // Clearing the cached title view makes the next updatePlaybackUi take the now-playing
            // text from the service instead of keeping the old title.
            trackTitleView = null;
            // If the connection is not up yet, binding with the same intent lets
            // onServiceConnected refresh the UI once it arrives.
            if (!isServiceBound) {
                isServiceBindRequested = true;
                bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Returns audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, so only the three sound types may be passed.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " +
                        String.valueOf(ringtoneType));
        }

        return getString(resId);
    }

    /**
     * statusText is kept in step with the view so it can be saved and compared even when the view
     * is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from the track resource arrays through the playlist manager. A fresh
     * playlist carrying the current name and modes is placed in the manager first; the EXPAND
     * intent then names the four resource arrays and asks for a save afterwards. Completion
     * arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, and the refresh action
     * spins until then.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.quarero.Tembang.Lawas.Malaysia.Audio623587.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio623587_PlaylistManager.class);
        PlaylistExpander builder =
                new PlaylistExpander(Audio623587.this);
        builder.name = PLAYLIST_ID;
        builder.expansionMode = ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio623587_PlaylistManager.setLoadedPlaylist(builder.build());
        expandIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio623587_track_files);
        expandIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio623587_track_titles);
        expandIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio623587_track_descriptions);
        expandIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio623587_track_types);
        expandIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        expandIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);

        showRefreshMenu();
    }

    /**
     * Shows the current playlist in the list: the adapter is created once and later only given the
     * new playlist. The saved scroll position is then restored and any pending start request is
     * handled.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter =
                    new PlaylistAdapter(Audio623587.this, Audio623587.this,
                            Audio623587.this, playlist, R.layout.audio_list_row_audio623587);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isNewPlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or paused on a list that is not
                // the same as this one. The pending flags are cleared either way, so a skipped
                // request is not retried.
                if (audioService.isStopped() || (audioService.isPaused() && !isNewPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                startPlaybackPending = false;
            } else if (startPlaybackPending) {
                // Start playback from the beginning.
                boolean isNewPlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isNewPlaylist)) {
                    playTrack(0);
                }
                startPlaybackPending = false;
            }
        }
    }

    /**
     * Opens the file named by PREFS_NAME that stores the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode. loadRepeatModePref falls back to OFF when nothing is stored,
     * so the playlist and service fallbacks run only when getPrefs returns null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = loadRepeatModePref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup for shuffle, whose stored default is SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = loadShuffleModePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private RepeatMode loadRepeatModePref() {
        RepeatMode repeatMode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
            repeatMode = RepeatMode.valueOf(settings.getString(REPEAT_MODE,
                    RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private ShuffleMode loadShuffleModePref() {
        ShuffleMode shuffleMode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            shuffleMode = ShuffleMode.valueOf(settings.getString(PLAYLIST_MODE,
                    ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row saved by saveListPosition; with nothing saved it scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved; -1, returned when no row is fully visible,
            // becomes 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, listIndex);
                    if (playlist != null) {
                        // Playback state and current index are stored alongside the scroll
                        // position when a playlist exists.
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and the playlist exist and isSamePlaylist matches the
     * service's list. Receivers, buttons and the progress display all use it to ignore playback of
     * another playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService == null || playlist == null) {
            return false;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (playlist.isSamePlaylist(servicePlaylist)) {
            return true;
        }
        return false;
    }

    /**
     * Runtime write-settings permission exists from API 23; on older releases the app is treated
     * as allowed.
     */
    private boolean canWriteSettings() {
        boolean writeable = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeable = Settings.System.canWrite(this);
        }
        return writeable;
    }

    /**
     * Requires the MEDIA_MOUNTED state; read-only mounts and missing media both fail.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            return true;
        }
        return false;
    }

    /**
     * The refresh action exists only after onCreateOptionsMenu; until then the flag remembers the
     * request and that method expands it.
     */
    private void showRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action and drops any request waiting for the menu.
     */
    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. The seek bar is
     * looked up on every call because onStop clears it. When the service is missing or holds
     * another playlist, everything is reset to the idle state and the rows are redrawn.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);
        // Duration, position and title come from the service only once it has prepared the track;
        // before that the bar just shows 0.
        if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());
            // The title is replaced only when the cached view was cleared, nothing was shown yet,
            // or it reads no_track, so a title set by a broadcast is kept.
            if (trackTitleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                String trackTitle = audioService.getNowPlayingText();
                setTrackTitle(trackTitle);
            }
            int position = audioService.getPosition();
            String timeText;
            if (position != -1) {
                seekBar.setProgress(position);
                timeText = TimeFormat.format(position);
            } else {
                seekBar.setProgress(0);
                timeText = "0:00";
            }
            setCurrentTimeText(timeText);

            int duration = audioService.getDuration();
            // A duration of -1 means none is known and shows as 0:00.
            timeText = duration != -1 ? TimeFormat.format(duration) : "0:00";
            setTotalTimeText(timeText);
            // The progress loop is started only while playing; the runnable keeps itself going
            // from there.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                // Progress changes made in code are ignored; only user drags seek, and only while
                // the service plays this screen's list, though the elapsed text follows the drag
                // either way.
                if (!fromUser || audioService == null) {
                    return;
                }
                if (isPlayingCurrentPlaylist()) {
                    audioService.seekTo(i);
                }
                setCurrentTimeText(TimeFormat.format(i));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Hands the current playlist to the manager and asks it to write PLAYLIST_FILENAME; the
     * manager reports through a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.quarero.Tembang.Lawas.Malaysia.Audio623587.PlaylistManager.action.SAVE",
                null, this, Audio623587_PlaylistManager.class);
        saveIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Audio623587_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Stops blinking and makes the elapsed time visible again, which matters if the blink stopped
     * in its hidden phase. Nothing happens before the time view has been found.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(MENU_GROUP_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_GROUP_SET_NOTIFICATION_SOUND, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_GROUP_SET_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio623587_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screen classes come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Handle requested permissions.
            case REQUEST_CODE_WRITE_SETTINGS:
                boolean writePermission = canWriteSettings();
                if (writePermission) {
                    if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                        setSoundWithPermission(pendingRingtoneType, pendingItemIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent playIntent =
                        new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent previousIntent =
                        new Intent(audioService.getPreviousAction(), null, this,
                                audioService.getClass());
                startService(previousIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent nextIntent =
                        new Intent(audioService.getNextAction(), null, this,
                                audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.advance(AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and announces the new
            // state.
            ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                setPlaylistShuffle(ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistShuffle(ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each
            // step.
            RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent setusIntent;

        int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            // Track info only records the item and shows the progress dialog; onPrepareDialog
            // starts the actual fetch.
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO_ID);
                    }
                }
                break;
            // Setting a sound takes two steps: permission to write system settings first, then
            // storage permission in setSoundWithPermission.
            case MENU_GROUP_SET_RINGTONE:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(MENU_GROUP_SET_RINGTONE, index);
                    } else {
                        promptWriteSettings(MENU_GROUP_SET_RINGTONE, index);
                    }
                }
                break;
            case MENU_GROUP_SET_NOTIFICATION_SOUND:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(MENU_GROUP_SET_NOTIFICATION_SOUND, index);
                    } else {
                        promptWriteSettings(MENU_GROUP_SET_NOTIFICATION_SOUND, index);
                    }
                }
                break;
            case MENU_GROUP_SET_ALARM_SOUND:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(MENU_GROUP_SET_ALARM_SOUND, index);
                    } else {
                        promptWriteSettings(MENU_GROUP_SET_ALARM_SOUND, index);
                    }
                }
                break;
            // Sharing sends the item's now-playing text as plain text, or the app name when that
            // text is empty.
            case MENU_GROUP_SHARE:
                if (!shareMenuEnabled) {
                    break;
                }

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        String status = buildNowPlayingText(audioItem);
                        if (status.length() == 0) {
                            status =
                                    getString(R.string.listening_to,
                                            AppNames.getAppName(this, themeColor));
                        }

                        setusIntent = new Intent(android.content.Intent.ACTION_SEND);
                        setusIntent.setType("text/plain");
                        setusIntent.putExtra(
                                android.content.Intent.EXTRA_TEXT,
                                status);
                        startActivity(setusIntent);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            // Downloads the track and asks for it to be played once stored. The play request is a
            // PendingIntent for the audio service carrying the track index, playlist id, manager
            // action prefix and title, plus a second PendingIntent that reloads this screen's
            // playlist file. Each PendingIntent gets its own request code from RequestCodes.next,
            // so the system keeps them apart instead of matching them to an existing one.
            case CACHE_KEEP_MENU_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        String fromUrl = audioItem.uri;
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent autoplayIntent =
                                new Intent("com.quarero.Tembang.Lawas.Malaysia.audio.action.PLAY",
                                        null, this, AudioService.class);
                        autoplayIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.TRACK_INDEX", index);
                        autoplayIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            autoplayIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        autoplayIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio623587_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoplayIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.TITLE", title);
                        }
                        Intent resumeIntent =
                                Audio623587_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        autoplayIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        resumeIntent, 0));
                        PendingIntent autoplayPendingIntent =
                                PendingIntent.getService(this, requestCode,
                                        autoplayIntent, 0);
                        if (autoplayPendingIntent != null) {
                            // A bound cache service takes the request directly; otherwise a
                            // DOWNLOAD intent starts the service with the same autoplay request.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(fromUrl, false, true,
                                        autoplayPendingIntent);
                            } else {
                                setusIntent =
                                        new Intent("com.quarero.Tembang.Lawas.Malaysia.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                setusIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.FROM_URI",
                                        fromUrl);
                                setusIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.AUTOPLAY", true);
                                setusIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.AUTOPLAY_INTENT",
                                        autoplayPendingIntent);
                                startService(setusIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast
                                    .LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download without autoplay, again through the bound service when possible.
            case CACHE_DOWNLOAD_MENU_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            setusIntent =
                                    new Intent("com.quarero.Tembang.Lawas.Malaysia.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                            setusIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.FROM_URI",
                                    audioItem.uri);
                            setusIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.AUTOPLAY", false);
                            startService(setusIntent);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound service; without it nothing happens.
            case CACHE_CANCEL_MENU_GROUP:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both play entries simply play the track through playTrack.
            case CACHE_PLAY_MENU_GROUP:
            case PLAY_LIVE_STREAM_GROUP:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case CACHE_PAUSE_MENU_GROUP:
                if (audioService != null && playlist != null) {
                    // Pause, stop and restart act only when the service holds this same playlist
                    // and that index is its current track.
                    boolean canPause = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);
                    if (canPause) {
                        // The service's start position and auto start are reset before the pause
                        // action is sent, as in every handover from this screen.
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case CACHE_STOP_MENU_GROUP:
                if (audioService != null && playlist != null) {
                    boolean canStop = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);
                    if (canStop) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            // Restarting the current track seeks to the start and resets its cache progress. For a
            // track that is not current, only the cache progress is reset, if the cache service is
            // bound. Either way the rows are redrawn.
            case CACHE_RESTART_MENU_GROUP:
                if (audioService != null && playlist != null) {
                    boolean canRestart = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);
                    boolean needUpdate = false;
                    if (canRestart) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        // Reset cache state if possible.
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.uriAt(index), 0);
                        }
                        needUpdate = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.uriAt(index), 0);
                        needUpdate = true;
                    }
                    if (needUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file, through the bound service or a DELETE intent.
            case CACHE_DELETE_MENU_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            setusIntent =
                                    new Intent("com.quarero.Tembang.Lawas.Malaysia.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                            setusIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.FROM_URI",
                                    audioItem.uri);
                            startService(setusIntent);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio623587_activity_title);
        // The control bar is inflated from a stub into the music_controls layout.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated view keep the id its layout declares instead of taking one
            // from the stub.
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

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
        ImageButton imageButton;
        imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes do not alter its own size, so it can skip
        // relayouts of itself.
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppNames.getThemeColor(this);
        }

        boolean restoredShowingTrackInfo = false;

        // Restores the track info contents, title, refresh flags and expandability written by
        // onSaveInstanceState; the keys must match that method's.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem =
                    (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                // A fetch in progress at save time makes a later load use a maximum age of zero.
                restoredShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check for AutoPlayTrack extra.
        Intent intent = getIntent();
        if (intent != null) {
            // A value of -1 means no track was requested to start automatically. A recreated
            // screen does not start the requested track again.
            autoPlayTrack = savedInstanceState == null ?
                    intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        // Only an AutoPlayTrack extra can request playback here; the plain start request is
        // cleared.
        startPlaybackPending = false;
        // When the manager is idle, an expandable playlist is requested from it and the answer
        // arrives by broadcast; a non-expandable one is built here from the four resource arrays
        // and shown right away.
        if (!Audio623587_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio623587_track_types, R.array.Audio623587_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || restoredShowingTrackInfo ? 0
                        : PLAYLIST_MAX_AGE_MILLISECS);
            } else {
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.name = PLAYLIST_ID;
                PlaylistExpander builder = expander.withResources(this, R.array.Audio623587_track_files,
                        R.array.Audio623587_track_titles,
                        R.array.Audio623587_track_descriptions,
                        R.array.Audio623587_track_types);
                builder.expansionMode = ExpansionMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is busy and its result will arrive by broadcast; on a fresh start the
            // expandability flags are worked out here, while a recreated screen already restored
            // them.
            if (savedInstanceState == null) {
                playlistExpandable =
                        needRefreshAction =
                        Playlist.isExpandable(this, R.array.Audio623587_track_types,
                                R.array.Audio623587_track_files);
            }
            // An expansion under way keeps the refresh action spinning.
            if (Audio623587_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is showing.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        LinearLayout frameLayout = (LinearLayout)
                findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, frameLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks for the primary colour from the toolbar theme; onToolbarSwatchReady may later
        // apply another.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                // Build the inflater for the view.
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder trackInfoBuilder =
                        new android.support.v7.app.AlertDialog.Builder(this);
                trackInfoBuilder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the info dialog either way clears showingTrackInfo, so
                                // it is saved as false and onPrepareDialog stops filling the
                                // dialog.
                                showingTrackInfo = false;
                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }

                        });
                dialog = trackInfoBuilder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout frameLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, frameLayout);
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent stopIntent;
        ShuffleMode shuffleMode;
        RepeatMode repeatMode;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before expanding so the rebuilt list can return to
                // it.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // Share text prefers the service's now-playing text when a track is prepared and
                // the text is not no_track, plus the uri for remote items; otherwise the local
                // current item is used; with neither, the app name fills the listening_to string.
                String status = "";
                if (audioService != null && audioService.isPrepared()) {
                    String audioTitle = audioService.getNowPlayingText();
                    if (audioTitle != null && audioTitle.length() > 0
                            && !audioTitle.equals(getString(R.string.no_track))) {
                        status = getString(R.string.listening_to, audioTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (status.length() > 0) {
                            status += " ";
                        }
                        status += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    status = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (status.length() == 0) {
                    status =
                            getString(R.string.listening_to,
                                    AppNames.getAppName(this, themeColor));
                }

                Intent setusIntent = new Intent(android.content.Intent.ACTION_SEND);
                setusIntent.setType("text/plain");
                setusIntent.putExtra(
                        android.content.Intent.EXTRA_TEXT,
                        status);
                startActivity(setusIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    stopIntent =
                            new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // Only tells the user there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = ShuffleMode.SHUFFLE;
                setPlaylistShuffle(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = ShuffleMode.SEQUENTIAL;
                setPlaylistShuffle(shuffleMode, null);
                break;
            case R.id.repeat_mode_all:
                // Repeat entries act only when a playlist exists.
                if (playlist != null) {
                    repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        configChanging = false;
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                // Nothing is filled unless showingTrackInfo is set and the dialog's view exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title = trackInfoTitle;
                    // An empty title falls back to the track_has_no_title text.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }

                View headingView;
                View lineView;

                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll offset is applied in a posted runnable so it runs after
                            // the current layout pass, once the scroll view has content to scroll.
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }

                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO_ID:
                // Without an item there is nothing to fetch; the removal is posted because the
                // dialog is in the middle of being shown.
                final AudioItem audioItem = trackInfoItem;
                if (audioItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                            }

                        });
                    }
                    break;
                }

                // For streams a remote fetch runs only for a uri that has not failed before; a
                // known failing uri shows the dialog with no listener statistics.
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        // The callback also remembers a stream whose page failed as the last bad one.
                        RemoteTrackInfoTask.ExpansionCallback callback = new Audio623587_StreamInfoCallback(this, audioItem);
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, StreamInfo.empty());
                    }
                } else {
                    // For files, the metadata callback passes StreamInfo.empty(), so the dialog
                    // shows the item title and description only.
                    trackInfoItem = audioItem;
                    MetadataCallback callback = new MetadataCallback() {
                        @Override
                        public void onMetadata(TrackInfo info) {
                            showTrackInfo(audioItem, StreamInfo.empty());
                        }
                    };
                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            // Asset paths are relative to the playlist folder: folder music and
                            // uri a.mp3 give music/a.mp3; an empty or null folder leaves the uri
                            // as is.
                            String path = audioItem.uri;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                                    }

                                });
                            }
                        }
                    } else {
                        // Other items are read from their uri by FileTrackInfoTask.
                        FileTrackInfoTask fileTask = new FileTrackInfoTask(callback);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{audioItem.uri});
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem modeItem =
                        subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int modeId;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        modeId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem modeItem = subMenu.findItem(modeId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case MENU_GROUP_SET_RINGTONE: {
                // If the request was cancelled,
                // the results arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case MENU_GROUP_SET_NOTIFICATION_SOUND: {
                // If the request was cancelled,
                // the results arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case MENU_GROUP_SET_ALARM_SOUND: {
                // If the request was cancelled,
                // the results arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Audio623587_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!isServiceBound && !isServiceBindRequested) {
            isServiceBindRequested = true;
            Intent startIntent = new Intent("com.quarero.Tembang.Lawas.Malaysia.audio.action.START",
                    null, Audio623587.this, AudioService.class);
            startIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!isCacheServiceBound) {
            // The cache binding completes in cacheServiceConnection, which starts the
            // reconciliation task.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quarero.Tembang.Lawas.Malaysia.broadcast.STATE_CHANGED");
            filter.addAction("com.quarero.Tembang.Lawas.Malaysia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.quarero.Tembang.Lawas.Malaysia.broadcast.POSITION_CHANGED");
            filter.addAction("com.quarero.Tembang.Lawas.Malaysia.broadcast.TRACK_CHANGED");
            filter.addAction("com.quarero.Tembang.Lawas.Malaysia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                localBroadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.quarero.Tembang.Lawas.Malaysia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.quarero.Tembang.Lawas.Malaysia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.quarero.Tembang.Lawas.Malaysia.Audio623587.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.quarero.Tembang.Lawas.Malaysia.Audio623587.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.quarero.Tembang.Lawas.Malaysia.Audio623587.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.quarero.Tembang.Lawas.Malaysia.Audio623587.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.quarero.Tembang.Lawas.Malaysia.Audio623587.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio623587_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (isServiceBound || isServiceBindRequested) {
            unbindService(audioServiceConnection);
            isServiceBound = false;
            isServiceBindRequested = false;
        }
        if (isCacheServiceBound) {
            unbindService(cacheServiceConnection);
            isCacheServiceBound = false;
        }

        if (serviceReceiver != null) {
            localBroadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshMenu();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout)
                    findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.quarero.Tembang.Lawas.Malaysia.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.quarero.Tembang.Lawas.Malaysia.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's results. A loaded or expanded playlist replaces the local
     * one, takes the stored shuffle and repeat modes, is reconciled with the service and shown; a
     * missing saved list triggers an expansion, and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quarero.Tembang.Lawas.Malaysia.Audio623587.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                boolean updatePlaybackPosition = true;

                // Decided before the playlist is replaced: the service gets the new list only if
                // it holds none or holds the same playlist as the old local one. A service playing
                // another list keeps it.
                if (audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updatePlaybackPosition = false;
                }

                RepeatMode curRepeatMode = getRepeatMode();
                ShuffleMode curShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio623587_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Stored modes override whatever the loaded list carries, so the preferences
                    // decide the modes.
                    playlist.repeatMode = curRepeatMode;
                    playlist.shuffleMode = curShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (updatePlaybackPosition) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();

                    // A paused service starts the elapsed-time blink, as on connection.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        PlaybackState playbackState =
                                audioService.getPlaybackState();
                        if (playbackState == PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.quarero.Tembang.Lawas.Malaysia.Audio623587.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved list, so the playlist is rebuilt from the resources.
                expandPlaylist();
            } else if ("com.quarero.Tembang.Lawas.Malaysia.Audio623587.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean updatePlaybackPosition = true;

                if (audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updatePlaybackPosition = false;
                }

                RepeatMode curRepeatMode = getRepeatMode();
                ShuffleMode curShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio623587_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = curRepeatMode;
                    playlist.shuffleMode = curShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updatePlaybackPosition) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops whether or not a playlist came back.
                hideRefreshMenu();
            } else if ("com.quarero.Tembang.Lawas.Malaysia.Audio623587.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Check status field from extra.
                String statusValue = intent.getStringExtra(
                        "com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // valueOf throws if the status text is not a PlaylistStatus name; only
                    // ERROR_EXPANDING has an effect here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Keeps the control bar in step with the playback service's broadcasts, dropping every
     * broadcast unless isPlayingCurrentPlaylist holds.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                // Another playlist is likely playing.
                return;
            }

            if ("com.quarero.Tembang.Lawas.Malaysia.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.quarero.Tembang.Lawas.Malaysia.extra.STATE");
                intent.getIntExtra("com.quarero.Tembang.Lawas.Malaysia.extra.PLAYER_TYPE", 0);
                // valueOf requires the state extra to be a PlaybackState name.
                PlaybackState playbackState = PlaybackState.valueOf(stateValue);
                switch (playbackState) {
                    // Preparing shows the pause button at once and resets the elapsed time before
                    // playback begins.
                    case Preparing:
                        if (audioService != null) {
                            String trackTitle = audioService.getNowPlayingText();
                            setTrackTitle(trackTitle);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the display and blanks the title unless it already reads
                    // no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing runs the full refresh, which also starts the progress loop.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn for every state change so the playing indicator follows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.quarero.Tembang.Lawas.Malaysia.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are shown only while the seek bar is attached.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.quarero.Tembang.Lawas.Malaysia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.quarero.Tembang.Lawas.Malaysia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.quarero.Tembang.Lawas.Malaysia.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a stopped service blanks the title instead, unless
                // it already reads no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.quarero.Tembang.Lawas.Malaysia.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "com.quarero.Tembang.Lawas.Malaysia.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // Errors replace the title with the message.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Synchronizes the cache item states with the playlist and the playing track.
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {

        /**
         * Set by cacheServiceConnection before execute; doInBackground reads the playlist and both
         * services through it.
         */
        Audio623587 activity;

        @Override
        protected Object doInBackground(Object... arg) {
            boolean cacheUpdated = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both policy values are read once per run: isDownloadAllowed gates whether a
                // cached file counts as present, canQueue whether queued items start downloading.
                boolean isDownloadAllowed =
                    NetworkPolicy.isCacheAllowed();
                boolean canQueue = NetworkPolicy.isDownloadAllowed();
                if (activity.audioService != null) {
                    // Check cache flags against playlist.
                    boolean isSameAsServiceList =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isSameAsServiceList) {
                        // When the service plays another list, AudioItem.empty() is used as the
                        // current item; isCurrent is only acted on together with
                        // isSameAsServiceList.
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int localSize = activity.playlist.size();
                    // The loop checks isCancelled on every item so onStop can end it early.
                    for (int i = 0; i < localSize && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        boolean isCurrent = audioItem.isSameTrack(currentItem);
                        if (activity.audioCacheService.hasItem(uri)) {
                            final CacheItem cacheItem =
                                    activity.audioCacheService.getItem(uri);
                            // An item flagged as downloaded whose file is missing, or when
                            // isDownloadAllowed is false, loses its cached flag.
                            if (cacheItem.downloaded) {
                                boolean hasFile = isDownloadAllowed && activity.hasCachedFile(cacheItem.fileName);
                                if (!hasFile) {
                                    // Mark cache item disabled since the
                                    // cached file is not available.
                                    activity.audioCacheService.setCached(uri, false);
                                    cacheUpdated = true;
                                }
                            } else {
                                // An item in DOWNLOADED state without the flag gets the flag if
                                // its file exists, and falls back to NONE otherwise.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasFile = isDownloadAllowed && activity.hasCachedFile(cacheItem.fileName);
                                    if (hasFile) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    cacheUpdated = true;
                                }
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued items start downloading only when canQueue is set and the
                            // item is cacheable and not a live stream.
                            if (canQueue && cacheState == CacheItem.CacheState.QUEUED) {
                                // Start downloading.
                                if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(audioItem.uri);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) {
                                if (!isSameAsServiceList || !isCurrent) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    cacheUpdated = true;
                                }
                            }
                        }
                        if (isSameAsServiceList && isCurrent) {
                            CacheItem.CacheState currentState;
                            // Check audio service current item against playlist.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    currentState = CacheItem.CacheState.STREAMING;
                                } else {
                                    currentState = CacheItem.CacheState.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                currentState = CacheItem.CacheState.PAUSED;
                            } else {
                                continue; // Can't reliably set state.
                            }
                            activity.audioCacheService.setStatus(uri, currentState);
                            cacheUpdated = true;
                        }
                    }
                } else {
                    // Without the playback service only the file flags are reconciled; playing
                    // states are left as they are.
                    int localSize = activity.playlist.size();
                    for (int i = 0; i < localSize && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        // Sync keep flag based on isDownloadAllowed
                        // and whether file exists.
                        if (activity.audioCacheService.hasItem(uri)) {
                            final CacheItem cacheItem =
                                    activity.audioCacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                boolean hasFile = isDownloadAllowed && activity.hasCachedFile(cacheItem.fileName);
                                if (!hasFile) {
                                    // Mark cache item disabled since the
                                    // cached file is not available.
                                    activity.audioCacheService.setCached(uri, false);
                                    cacheUpdated = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasFile = isDownloadAllowed && activity.hasCachedFile(cacheItem.fileName);
                                    if (hasFile) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    cacheUpdated = true;
                                }
                            }
                        }
                    }
                }
            }
            return cacheUpdated;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean boolResult = (Boolean) result;
            if (!isCancelled() && boolResult && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
