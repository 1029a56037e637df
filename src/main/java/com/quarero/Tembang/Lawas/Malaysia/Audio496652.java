/*
 * Plays an audio playlist on a screen that holds a list of tracks, transport buttons, a seek bar
 * and time labels, and keeps them in step with a bound playback service. The screen learns of
 * playback changes through local broadcasts. The playlist is either built straight from resource
 * arrays or loaded and expanded by a separate playlist manager service, which reports back by
 * broadcast to PlaylistManagerReceiver. onStart binds the playback and cache services and
 * registers the receivers, and onStop undoes all of it. When the cache service connects, a
 * background task matches cache entries against files on disk and against the player's current
 * track. Context and options menus set ringtones (through a storage and write-settings permission
 * flow), share, show track info dialogs, manage downloads, and switch repeat and shuffle modes,
 * which are kept in shared preferences.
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
 * Acts as the click listener for the transport and mode buttons, and as the playlist adapter's
 * item-click and context-menu listener. refreshList passes this activity to the adapter three
 * times, as context, click listener and context-menu listener, so row taps come back to
 * onItemClick and onCreateContextMenu here.
 */
public class Audio496652 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Starting tint for both icon colours until applyToolbarColors replaces them. onCreate calls
     * it with -1, and the theme's toolbar colours then take over whenever the toolbar theme
     * attribute resolves.
     */
    private static final int DEFAULT_ICON_COLOR = 0xdfffffff;

    /**
     * Tint for the play, pause, previous and next buttons and the title and time text. The mode
     * indicators also use it in their active state (repeat one or all, shuffle on).
     */
    private int iconColor = DEFAULT_ICON_COLOR;

    /**
     * Contrast colour derived from iconColor in applyToolbarColors. The repeat and shuffle
     * indicators use it in their inactive state (repeat OFF, shuffle SEQUENTIAL).
     */
    private int accentIconColor = DEFAULT_ICON_COLOR;

    /**
     * Swatch colour from onToolbarSwatchReady, painted as the background of the music controls
     * bar.
     */
    private int toolbarColor;

    /**
     * Last text handed to setTrackTitle, kept even when no title view is found. Several paths
     * compare it with the no_track string to decide whether to overwrite the title, and it is
     * saved and restored across recreation.
     */
    private String statusText;
    private LocalBroadcastManager localBroadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * List shown by this screen. It is swapped for the service's own instance when both describe
     * the same playlist, and replaced whenever the playlist manager delivers a loaded or expanded
     * list.
     */
    private Playlist playlist;
    /**
     * True only on a fresh launch that did not come from the notification. Whichever of
     * onServiceConnected or refreshList first sees both a playlist and a service uses it to start
     * track 0, then clears it.
     */
    private boolean autoPlayPending;
    /**
     * Refresh item of the options menu, or null before the menu exists or when the item was
     * removed. showRefreshAction uses startProgressWhenReady to defer the expand when it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made before the menu existed.
     * onCreateOptionsMenu honours it once the menu exists.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. It is set for
     * expandable playlists and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Whether the playlist must go through the playlist manager instead of being built straight
     * from resources. onRestart and onStop act on the manager only when it is set.
     */
    private boolean playlistExpandable;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Starts at -1 and is filled once in onCreate from AppNames.getThemeColor. It is later passed
     * to AppNames.getAppName for the fallback share text.
     */
    int appId = -1;
    /**
     * True between onServiceConnected and onStop or onServiceDisconnected for the playback
     * service.
     */
    private boolean serviceBound = false;
    /**
     * Marks a bindService call that is still waiting for its connection, so onStart and playTrack
     * do not bind twice. onStop unbinds when either this or serviceBound is set, then clears both.
     */
    private boolean serviceStartRequested = false;
    /**
     * Taken from the binder's serviceReference on connect and cleared in onDestroy. Nearly every
     * playback action checks it for null first.
     */
    private AudioService audioService;
    /**
     * Re-read from PodcastPreferences each time the screen starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Selected as the cache service's current file on connect. MERGED_CACHE_FILENAME is handed to
     * mergeCacheFile at the same time.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String MERGED_CACHE_FILENAME = "Audio496652_cache.dat";
    /**
     * Set when the cache service connects, and cleared on disconnect or when onStop unbinds.
     */
    private boolean cacheServiceBound;
    private AudioCacheApi cacheServiceBinder;
    /**
     * Cache service taken from its binder. While it is null, the download and delete context
     * actions fall back to starting the service with an intent.
     */
    private AudioCacheService audioCacheService;
    private static boolean defaultFlag = true;

    /**
     * Static, so every instance of this screen shares one parent checker. isParentReachable asks
     * it with the "material" key.
     */
    static private AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();

    /**
     * The three receivers below are created and registered in onStart only while null, and
     * unregistered and nulled in onStop. The null check is what prevents a second registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Background cache reconciliation started on each cache-service connection. onStop cancels it
     * so it does not touch the list after the screen stops.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog's scroll view. It is saved only while the
     * dialog shows, and reset to 0 whenever new info is filled in.
     */
    int trackInfoScrollY;
    /**
     * These track info texts are filled by fillTrackInfo or the metadata callback and saved and
     * restored across recreation. In the dialog a null or empty value hides its heading, divider
     * and text.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up. Non-null means a lookup is under way. It is saved as a
     * parcelable, so onCreate can treat the screen as restoring track info.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task. It is cancelled when the progress dialog is cancelled or the activity
     * is destroyed, and cleared once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose remote lookup returned no info. hasNewHtml compares
     * against it so that URI is not queried again, and it is persisted under "LastBad7Html".
     */
    volatile String lastBadHtml;
    private boolean retainingConfig;
    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Builds "title (artist, album, year)" with only the parts that are present, adds the URI for
     * remote items, and wraps the result in the listening_to string. Example: title "Song", artist
     * "A", no album, year "1990", local item gives "Song (A, 1990)". A null item, or one with no
     * title and no URI, formats an empty string into listening_to.
     */
    private String buildShareText(AudioItem audioItem) {
        String shareText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parts are joined with ", " inside one pair of brackets, and the first present
                // part never gets a leading comma. With only album "B" and year "1990" the suffix
                // is " (B, 1990)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Remote items get their URI after a space so the receiver can open the stream.
                // Example: "Song (A) http-uri".
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                shareText = title;
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    shareText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, shareText);
    }

    /**
     * Playback service connection. It sets up the UI from the service, reconciles the service's
     * playlist with this screen's, then performs any autoplay waiting for the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // Both service connections cast to ServiceBinder, so each service must return that
            // binder type.
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // The controls are refreshed before the playlist reconciliation below, which only runs
            // when this screen already has a playlist.
            updatePlaybackUi();

            // A service paused on this playlist makes the time label blink, as the Paused
            // broadcast does.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An idle service with no tracks is given this screen's list. Resetting startPosition
                // and turning resume off makes the next play start fresh on this list.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);

                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit AutoPlayTrack index wins over the generic autoplay of track 0, and
                // both flags are cleared so refreshList will not start the track again. Example:
                // an intent with AutoPlayTrack 4 plays track 4 once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Mode indicators are refreshed even without a playlist, because getShuffleMode and
            // getRepeatMode also read the preferences.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared, so audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Cache service connection. Each connect selects the cache files and starts a fresh
     * CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;

            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile(CACHE_FILENAME);
            audioCacheService.mergeCacheFile(MERGED_CACHE_FILENAME);
            // The task reads the activity's fields from its background thread, so its audio field
            // must be set before execute is called.
            cacheTask = new CacheSyncTask();
            cacheTask.audio = Audio496652.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheServiceBinder = null;
        }
    };

    /**
     * Before Android M, writing system settings needs no runtime grant, so the result is true
     * there.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    /**
     * Reports whether the device has a phone radio. A missing TelephonyManager counts as telephony
     * present, while PHONE_TYPE_NONE gives false, which hides the ringtone menu entry and blocks
     * setting a ringtone.
     */
    private boolean hasTelephony() {
        boolean hasTelephony;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasTelephony = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        } else {
            hasTelephony = true;
        }
        return hasTelephony;
    }

    /**
     * Visibility used by the next blink step.
     */
    private boolean blinkVisible = false;
    /**
     * Each run flips the current-time label between visible and invisible. BlinkController calls
     * it repeatedly while startBlinking is in effect, which marks a paused track.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created with the thread that builds the activity, so the runnables posted from lookup
     * callbacks run on the UI thread, where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra. -1 means none, and it is reset to -1 after
     * one use.
     */
    private int autoPlayTrack = -1;

    /**
     * Matches the cache service's entries for every item of this playlist against the files on
     * disk and the playback service's current track. It returns a Boolean saying whether any entry
     * changed, so the list is redrawn only then.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        /**
         * Screen whose playlist and services the task reads. It must be assigned before execute.
         */
        Audio496652 audio;

        @Override
        protected final Object doInBackground(Object... params) {
            boolean updated = false;

            // Nothing is reconciled until both a playlist and a bound cache service exist.
            if (audio.playlist != null && audio.audioCacheService != null) {
                // When cache checks are not allowed, files are treated as absent, so every entry
                // flagged as downloaded is marked uncached below. Queued downloads start only when
                // downloads are allowed.
                boolean checkFiles = NetworkPolicy.isCacheAllowed();
                boolean queueDownloads = NetworkPolicy.isDownloadAllowed();

                if (audio.audioService != null) {
                    boolean isCurrentPlaylistPlaying =
                            audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());

                    // When another playlist is playing, items are compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem audioItem =
                            (isCurrentPlaylistPlaying ?
                                    audio.audioService.getCurrentItem() : AudioItem.empty());

                    int listSize = audio.playlist.size();
                    for (int i = 0; i < listSize && !isCancelled(); i++) {
                        AudioItem item = audio.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        boolean isCurrentTrack = item.isSameTrack(audioItem);
                        // Disk reconciliation. An entry flagged downloaded whose file is missing
                        // becomes uncached. An entry in state DOWNLOADED without the flag gets the
                        // flag when its file exists, and otherwise falls back to NONE.
                        if (audio.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = audio.audioCacheService.getItem(url);
                            if (cacheItem.downloaded) {
                                if (!(checkFiles && audio.isCachedFilePresent(cacheItem.fileName))) {
                                    audio.audioCacheService.setCached(url, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (checkFiles && audio.isCachedFilePresent(cacheItem.fileName)) {
                                    audio.audioCacheService.setCached(url, true);
                                } else {
                                    audio.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                            // The state comes from the cacheItem fetched before the updates above,
                            // not from a fresh read.
                            final CacheItem.CacheState currentState = cacheItem.state;
                            // Queued items begin downloading, except items that are not cacheable
                            // and live streams.
                            if (queueDownloads
                                    && currentState == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    audio.audioCacheService.downloadFile(item.uri);
                                }
                            } else if ((currentState == CacheItem.CacheState.PLAYING
                                    || currentState == CacheItem.CacheState.STREAMING)
                                    && (!isCurrentPlaylistPlaying || !isCurrentTrack)) {
                                audio.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }
                        // The current track's entry mirrors the player. It becomes STREAMING or
                        // PLAYING while playing and PAUSED while paused. Any other player state
                        // leaves the entry as it is through continue.
                        if (isCurrentPlaylistPlaying && isCurrentTrack) {
                            CacheItem.CacheState playState;
                            if (audio.audioService.isPlaying()) {
                                if (audio.audioService.isStreaming()) {
                                    playState = CacheItem.CacheState.STREAMING;
                                } else {
                                    playState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!audio.audioService.isPaused()) {
                                    continue;
                                }
                                playState = CacheItem.CacheState.PAUSED;
                            }
                            audio.audioCacheService.setStatus(url, playState);
                            updated = true;
                        }
                    }
                } else {
                    // Without a playback service only the disk reconciliation runs. Queued
                    // downloads and play states are left alone.
                    int listSize = audio.playlist.size();
                    for (int i = 0; i < listSize && !isCancelled(); i++) {
                        AudioItem item = audio.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        if (audio.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = audio.audioCacheService.getItem(url);
                            if (cacheItem.downloaded) {
                                if (checkFiles && audio.isCachedFilePresent(cacheItem.fileName)) {
                                    continue;
                                }
                                audio.audioCacheService.setCached(url, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (checkFiles && audio.isCachedFilePresent(cacheItem.fileName)) {
                                    audio.audioCacheService.setCached(url, true);
                                } else {
                                    audio.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            updated = true;
                        }
                    }
                }
            } else if (audio.playlist != null) {
                AudioCacheService service = audio.audioCacheService;
            }
            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean returned by doInBackground. The adapter redraws only when something
            // changed and the task was not cancelled.
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated && audio.recyclerView != null) {
                RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Moves the seek bar and time label to the service's position, then posts itself again after
     * 1000 ms while the service is playing. It stops rescheduling once playback stops, or returns
     * at once when the service or seek bar is gone, which happens after onStop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int position = audioService.getPosition();
            // -1 means the position is unknown. SeekBar clamps the -1 progress to its minimum and
            // the label shows "0:00".
            if (position != -1) {
                seekBar.setProgress(position);
                String progressStr = TimeFormat.format(position);
                setCurrentTimeText(progressStr);
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Reuses one Toast, so rapid mode toggles replace the shown text instead of queueing several
     * toasts. Null or empty messages are ignored.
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

    private Toast toast = null;

    /**
     * Rebuilds the controls from the playback service. The seek bar is looked up again on every
     * call because onStop clears it. With no service, or when the service holds another playlist,
     * the controls reset to a disabled "0:00 / no track" state.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // The list is redrawn so rows stop showing a playing or paused state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                // Duration, position and title are read only once the player is prepared. Before
                // that the bar sits at 0.
                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The now-playing text replaces the title only when no title view is cached,
                    // no status is set, or the status is no_track. This keeps an error message
                    // from being overwritten. playTrack clears trackTitleView to force the
                    // replacement.
                    if (trackTitleView == null || statusText == null || statusText.equals(
                            getString(
                                    R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String progressStr = TimeFormat.format(position);
                        setCurrentTimeText(progressStr);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    duration = audioService.getDuration();
                    String durationStr;
                    if (duration != -1) {
                        durationStr = TimeFormat.format(duration);
                    } else {
                        durationStr = "0:00";
                    }
                    setTotalTimeText(durationStr);
                    // Starts the once-a-second progress ticks while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is set again on every call. A user drag seeks only when this
                // playlist is the service's, but the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onStopTrackingTouch(
                                    SeekBar s) {
                            }

                            @Override
                            public final void onStartTrackingTouch(
                                    SeekBar s) {
                            }

                            @Override
                            public final void onProgressChanged(
                                    SeekBar s, int pos, boolean fromUser) {
                                if (fromUser && audioService != null) {
                                    if (isCurrentPlaylistPlaying()) {
                                        audioService.seekTo(pos);
                                    }
                                    String progressStr = TimeFormat.format(pos);
                                    setCurrentTimeText(progressStr);
                                }
                            }
                        });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * True whenever the service holds the same playlist as this screen, whether or not anything is
     * playing. It is false when either side is missing.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean isCurrentPlaylistPlaying;
        if (audioService == null || playlist == null) {
            isCurrentPlaylistPlaying = false;
        } else {
            Playlist servicePlaylist = audioService.getPlaylist();
            isCurrentPlaylistPlaying = playlist.isSamePlaylist(servicePlaylist);
        }
        return isCurrentPlaylistPlaying;
    }

    /**
     * Moves the playlist's index to trackIndex, hands the playlist to the service and sends its
     * play action with TRACK_INDEX. The index change happens before the adapter, item and service
     * checks, so it stays even when the method returns early. When not yet bound, it binds with
     * the same intent, and onServiceConnected then refreshes the UI.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem audioItem;
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistAdapter != null) {
            audioItem = (AudioItem) playlistAdapter.getItem(trackIndex);
        } else {
            audioItem = null;
        }
        if (audioItem == null || audioService == null) {
            return;
        }
        // startPosition 0 and autoStart off make the service start the chosen track from its
        // beginning.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoStart(false);
        Intent serviceIntent =
                new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        serviceIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.TRACK_INDEX", trackIndex);

        // startService keeps the service running beyond this screen's binding, while the bind
        // below only connects the UI to it.
        startService(serviceIntent);
        // Clearing the cached title view makes the next updatePlaybackUi write the new now-playing
        // text.
        trackTitleView = null;

        if (!serviceBound) {
            serviceStartRequested = true;
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlaybackUi();
        }
    }

    /**
     * statusText is recorded even when the view cannot be found, so the text is still saved and
     * restored.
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
     * Asks the playlist manager to load the saved playlist JSON. The reply arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. onCreate passes 86400000 ms (one day) as
     * the max age, or 0 while track info is showing or being restored. onRestart always passes one
     * day.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent plmIntent =
                new Intent(
                        "com.quarero.Tembang.Lawas.Malaysia.Audio496652.PlaylistManager.action.LOAD", null,
                        this, Audio496652_PlaylistManager.class);
        plmIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.FILENAME",
                "Audio496652_playlist.json");
        plmIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(plmIntent);
    }

    /**
     * Bundle key for statusText. onSaveInstanceState writes the same "StatusText" literal.
     */
    private static String STATUS_TEXT = "StatusText";

    // Hands the freshly loaded playlist to the audio service, keeping its current track when it is the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list. A service with no playlist receives the
        // new list directly.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                // Callers assign the new list to the playlist field before calling, so this
                // compares the service's list with the new one. When they differ and are not the
                // same playlist, the service keeps its own list and the method returns.
                if (!currentPlaylist.isEqualTo(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only while the new list has the item the service
                    // is playing there. Otherwise the playing item is searched for in the new
                    // list, first by item and then by URL. Example: the playing track sat at index
                    // 3 and the reloaded list has it at 5, so indexOf returns 5.
                    int trackIndex = currentPlaylist.getCurrentIndex();
                    if (trackIndex == -1
                            || !AudioItem.areSame(newPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // A search that found nothing (-1) leaves the new list's own index.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The service's playback state is copied so saveListPosition and the UI see
                // whether the list is playing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Handles the playlist manager's replies for this screen. Loaded and expanded lists replace
     * the playlist. A failed load starts an expansion from resources. An expansion error ends the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quarero.Tembang.Lawas.Malaysia.Audio496652.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist is replaced. It is true when a service exists and
                // either has no playlist or holds the same playlist as the old one. Example: a
                // service playing another screen's list gives false, so that list is left alone.
                boolean serviceServesOldPlaylist =
                        !(audioService == null || audioService.getPlaylist() != null
                                && !audioService.getPlaylist().isSamePlaylist(playlist));
                // The current modes are read before the swap and copied onto the new list, so a
                // reload does not reset shuffle or repeat.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist =
                        Audio496652_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // A successfully loaded list is written back through the manager's SAVE
                    // action.
                    savePlaylist();
                    // A service that was on the old list is moved to the new one even if
                    // syncServicePlaylist returned early.
                    if (serviceServesOldPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // No saved playlist exists, so it is expanded from the resource arrays, and a
            // PLAYLIST_EXPANDED reply follows.
            if ("com.quarero.Tembang.Lawas.Malaysia.Audio496652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }
            // Same handling as a loaded list, but without saving, since expandPlaylist already
            // asked the manager to save after expanding. The refresh progress is hidden whether or
            // not a list came back.
            if ("com.quarero.Tembang.Lawas.Malaysia.Audio496652.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean serviceServesOldPlaylist =
                        !(audioService == null || audioService.getPlaylist() != null
                                && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist =
                        Audio496652_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (serviceServesOldPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
                return;
            }
            // Only the ERROR broadcast reaches the status check. ERROR_EXPANDING collapses the
            // refresh progress, and other statuses are ignored. PlaylistStatus.valueOf throws
            // IllegalArgumentException for a status name it does not know.
            if (!"com.quarero.Tembang.Lawas.Malaysia.Audio496652.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.quarero.Tembang.Lawas.Malaysia.Audio496652.PlaylistManager.broadcast.ERROR"
                            .equals(action)) {
                String errorStr =
                        intent.getStringExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.STATUS");
                if (errorStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Applies the playback service's broadcasts to the controls, but only while the service holds
     * this screen's playlist. All broadcasts for other playlists are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.quarero.Tembang.Lawas.Malaysia.broadcast.STATE_CHANGED".equals(action)) {
                String stateExtra = intent.getStringExtra("com.quarero.Tembang.Lawas.Malaysia.extra.STATE");
                intent.getIntExtra("com.quarero.Tembang.Lawas.Malaysia.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws NullPointerException when the STATE extra is missing and
                // IllegalArgumentException for an unknown name.
                AudioService.PlaybackState playbackState =
                        AudioService.PlaybackState.valueOf(stateExtra);

                switch (playbackState) {
                    // Preparing shows the new track's text and the pause button, stops blinking
                    // and resets the bar to 0.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopped clears the title to an empty string unless it already reads
                        // no_track.
                        if (statusText != null && !statusText.equals(getString(
                                R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Playing rereads everything from the service, including duration, position
                    // and the progress ticks.
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Paused shows the play button and blinks the time label.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }
                // Every state change redraws the list so row indicators follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position broadcasts move the bar and label directly. A missing extra counts as
            // position 0.
            if ("com.quarero.Tembang.Lawas.Malaysia.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position =
                            intent.getIntExtra("com.quarero.Tembang.Lawas.Malaysia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String progressStr = TimeFormat.format(position);
                    setCurrentTimeText(progressStr);
                }
                return;
            }
            if ("com.quarero.Tembang.Lawas.Malaysia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title =
                        intent.getStringExtra("com.quarero.Tembang.Lawas.Malaysia.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. A non-empty text arriving while the
                // service is stopped and the title is not no_track clears the title to an empty
                // string instead.
                if (title != null && title.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(
                                    R.string.no_track))) {
                        title = "";
                    }
                } else {
                    title = getString(
                            R.string.no_track);
                }
                setTrackTitle(title);
                return;
            }
            // Only the ERROR broadcast reaches here, and its message, when present, replaces the
            // track title.
            if (!"com.quarero.Tembang.Lawas.Malaysia.broadcast.TRACK_CHANGED".equals(action)
                    && "com.quarero.Tembang.Lawas.Malaysia.broadcast.ERROR".equals(action)) {
                String message =
                        intent.getStringExtra("com.quarero.Tembang.Lawas.Malaysia.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quarero.Tembang.Lawas.Malaysia.SetRingtoneService.RINGTONE_SET".equals(
                    action)) {
            } else {
                if ("com.quarero.Tembang.Lawas.Malaysia.SetRingtoneService.ERROR".equals(action)) {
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
     * Builds the controls, restores saved state, decides on autoplay, then either builds the
     * playlist from resources or asks the playlist manager for it. Service binding is left to
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio496652_activity_title);

        // The stub is inflated into the music controls. NO_ID makes the inflated layout keep the
        // id it declares itself instead of the stub's id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View controlsView = stub.inflate();
            if (controlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Every transport and mode button routes its clicks to onClick on this activity.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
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

        // The list gets its layout manager here. Its adapter is created by refreshList once a
        // playlist exists.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1) {
            appId = AppNames.getThemeColor(this);
        }

        boolean restoringTrackInfo;

        // restoringTrackInfo becomes true when the info dialog was showing or a lookup was under
        // way. It makes the manager load use max age 0.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // The restored status text is shown at once, before any service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");

        } else {
            restoringTrackInfo = false;
        }

        boolean autoplayOnResume = false;
        Intent intent = getIntent();
        if (intent != null) {
            // A recreated screen does not start the requested track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            autoplayOnResume =
                    intent.getBooleanExtra("fromNotification", false);
        }
        // A recreated screen, or one opened from the notification, never autoplays track 0.
        if (savedInstanceState != null || autoplayOnResume) {
            autoPlayPending = false;
        } else {
            autoPlayPending = true;
        }

        // While the manager is idle, a non-expandable playlist is built synchronously from the
        // resource arrays and shown. An expandable one is requested from the manager, and
        // PlaylistManagerReceiver delivers it.
        if (!Audio496652_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio496652_track_types,
                    R.array.Audio496652_track_files);
            if (!playlistExpandable) {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio496652/playlist_931864_245788_496652";

                Playlist.PlaylistExpander loaded = expander
                        .withResources(this, R.array.Audio496652_track_files,
                                R.array.Audio496652_track_titles,
                                R.array.Audio496652_track_descriptions,
                                R.array.Audio496652_track_types);
                loaded.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshList();
            } else {
                needRefreshAction = true;
                // Example: a normal launch asks for a list at most 86400000 ms old, while a screen
                // showing or restoring track info passes 0.
                loadPlaylist(
                        !showingTrackInfo && !restoringTrackInfo ?
                                86400000L : 0L);
            }
        } else {
            // The manager is already busy, so its coming broadcast will deliver the list. Only a
            // fresh start decides whether the refresh item is needed, and an expansion in progress
            // shows the refresh progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio496652_track_types,
                        R.array.Audio496652_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio496652_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take the colours from the toolbar theme.
        this.applyToolbarColors(-1);

    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True only for a non-null URI that differs from the last URI whose lookup failed. Example:
     * after a failed lookup of stream X, X gives false and another stream Y gives true. A null URI
     * gives false.
     */
    private boolean hasNewHtml(String html) {
        boolean isNewHtml;
        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                isNewHtml = true;
            } else {
                isNewHtml = false;
            }
        } else {
            isNewHtml = false;
        }
        return isNewHtml;
    }

    /**
     * Fills the dialog texts for a live stream. With real stream info, the title gets a blank line
     * and the current song title after it, and the listener statistics text lists online status,
     * listeners, peak, maximum and bitrate, one per line. Without info, only the item's title and
     * description are used. Artist, album and year are always cleared for streams.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        // The comparison with StreamInfo.empty() is by reference.
        if (info != null && info != StreamInfo.empty()) {
            String lineSep = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSep
                        + lineSep + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            String loudOnlineStatus =
                    getString(info.online != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline);
            shoutcast = loudOnlineStatus + lineSep + getString(
                    R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners) + lineSep + getString(
                    R.string.metadata_peak_listeners,
                    info.peakListeners) + lineSep + getString(
                    R.string.metadata_max_listeners,
                    info.maxListeners) + lineSep + getString(
                    R.string.metadata_bitrate,
                    info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Finishes a lookup. The task and item are cleared first so a save no longer records a lookup
     * in progress. The dialog swap is posted to the handler so it runs on the UI thread whatever
     * thread the callback used.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    boolean showingTrackInfo;

    /**
     * Creates the two managed dialogs. Cancelling the progress dialog cancels the running lookup
     * and removes the dialog so it is built fresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(
                        R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(
                                    DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });
                dialog = progressDialog;
                break;
            }
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it. OK and
            // cancel both clear showingTrackInfo, so a dismissed dialog is not restored after
            // recreation.
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView =
                        inflater.inflate(
                                R.layout.audio_track_info,
                                null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public final void onClick(
                                            DialogInterface dialog,
                                            int id) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {

                                    @Override
                                    public final void onCancel(
                                            DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .create();
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Preparing the progress dialog starts the lookup for trackInfoItem, so a lookup starts each
     * time that dialog is prepared, including when it is shown again after recreation. Live
     * streams are queried remotely, asset files through a descriptor, and other files by path.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    // A stream whose URI already failed is shown at once with empty info instead
                    // of being queried again.
                    if (audioItem.type.isLiveStream()) {
                        if (hasNewHtml(audioItem.uri)) {
                            trackInfoItem = audioItem;

                            RemoteTrackInfoTask.ExpansionCallback listener =
                                    new RemoteTrackInfoTask.ExpansionCallback() {

                                        @Override
                                        public void onTrackInfo(StreamInfo info) {
                                            // A failed lookup remembers the URL so it is not queried again.
                                            if (info == null) {
                                                lastBadHtml = audioItem.uri;
                                            }
                                            showTrackInfo(audioItem, info);
                                        }
                                    };

                            RemoteTrackInfoTask siTask =
                                    new RemoteTrackInfoTask(listener);

                            trackInfoTask = siTask;
                            siTask.execute(new String[] { audioItem.uri });
                        } else {
                            showTrackInfo(audioItem, StreamInfo.empty());
                        }
                    } else {
                        // Local and asset items read embedded metadata. The callback copies the
                        // fields, clears the lookup state and posts the dialog swap to the UI
                        // thread.
                        trackInfoItem = audioItem;
                        MetadataCallback listener =
                                new MetadataCallback() {

                                    @Override
                                    public void onMetadata(final TrackInfo trackInfo) {
                                        // A null result gives a null title, which falls back to
                                        // the item's title below, and empty artist, album and
                                        // year, which hide those rows.
                                        final String title = trackInfo != null ? trackInfo.title : null;
                                        final String artist = trackInfo != null ? trackInfo.artist : "";
                                        final String album = trackInfo != null ? trackInfo.album : "";
                                        final String year = trackInfo != null ? trackInfo.year : "";
                                        trackInfoTask = null;
                                        trackInfoItem = null;
                                        if (handler != null) {
                                            handler.post(new Runnable() {

                                                @Override
                                                public final void run() {
                                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                    trackInfoTitle = title != null && title.length() > 0
                                                            ? title : audioItem.title;
                                                    trackInfoArtist = artist;
                                                    trackInfoAlbum = album;
                                                    trackInfoYear = year;
                                                    trackInfoShoutcast = "";
                                                    trackInfoDescription = audioItem.description;
                                                    trackInfoScrollY = 0;
                                                    showingTrackInfo = true;
                                                    showDialog(DIALOG_TRACK_INFO);
                                                }
                                            });
                                        }
                                    }
                                };
                        // Asset paths are resolved against the playlist's folder. Example: folder
                        // "songs" and URI "a.mp3" open "songs/a.mp3". openFd throws an IOException
                        // when the asset cannot be opened this way, and the dialog then shows only
                        // the basic item info.
                        if (audioItem.isAsset()) {
                            AssetTrackInfoTask afiTask =
                                    new AssetTrackInfoTask(listener);

                            trackInfoTask = afiTask;
                            try {
                                String url = audioItem.uri;
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }
                                AssetFileDescriptor afd =
                                        getAssets().openFd(url);
                                afiTask.execute(new AssetFileDescriptor[] { afd });
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public final void run() {
                                            showTrackInfo(audioItem, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            FileTrackInfoTask afiTask =
                                    new FileTrackInfoTask(listener);

                            trackInfoTask = afiTask;
                            String url = audioItem.uri;
                            afiTask.execute(new String[] { url });
                        }
                    }
                } else {
                    // With no item to look up, the progress dialog is removed through a post,
                    // outside the prepare call.
                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public final void run() {
                                removeDialog(
                                        DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
            // Each section's heading, divider and text show only when its text is non-empty, and
            // otherwise are set to GONE. A missing title shows the track_has_no_title string.
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView =
                            (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String title =
                                (trackInfoTitle != null
                                        && trackInfoTitle.length() > 0
                                        ? trackInfoTitle :
                                        getString(R.string.track_has_no_title));
                        titleView.setText(title);
                    }
                    View artistHeading =
                            trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine =
                            trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView =
                            (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading =
                            trackInfoView.findViewById(R.id.album_heading);
                    View albumLine =
                            trackInfoView.findViewById(R.id.album_line);
                    TextView albumView =
                            (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading =
                            trackInfoView.findViewById(R.id.year_heading);
                    View yearLine =
                            trackInfoView.findViewById(R.id.year_line);
                    TextView yearView =
                            (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine =
                            trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView =
                            (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading =
                            trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine =
                            trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView =
                            (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null
                            && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // The scroll restore is posted so it runs after the dialog has laid
                            // out its content.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0,
                                                trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service holds this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPauseButton = playing && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPauseButton ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPauseButton ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Checks the sub-menu entries that match the current shuffle and repeat modes, which come from
     * the preferences first.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                int submenuItem = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(submenuItem);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int submenuItem;
                // An unexpected repeat mode falls through default to the OFF entry.
                switch (repeatMode) {
                    default:
                    case OFF: {
                        submenuItem = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        submenuItem = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        submenuItem = R.id.repeat_mode_all;
                        break;
                    }
                }
                menuItem = subMenu.findItem(submenuItem);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the options menu. Share is pinned to the toolbar when enabled and removed
     * otherwise. Refresh is kept only for playlists that need it, and a progress request made
     * before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean created = false;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        created = super.onCreateOptionsMenu(inflater, menu, false);
        return created;
    }

    /**
     * Handles the options menu. Repeat choices act only when a playlist exists. The shuffle
     * choices return false, so the base class also receives them through super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String shareText = "";
                // A prepared player shares its now-playing text unless it reads no_track, followed
                // by the URI for remote items. Example: "Listening to X http-uri". Without a
                // prepared player, the current playlist item goes through buildShareText.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildShareText(playlist.getCurrentItem());
                }
                // An empty share text falls back to listening_to with the app's name.
                String text = shareText.length() == 0
                        ? getString(R.string.listening_to,
                                AppNames.getAppName(this, appId))
                        : shareText;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Stop goes to the service as an intent even if it holds another playlist.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String title = getString(R.string.Audio496652_activity_title);
        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String type = "Audio";
        return type;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        boolean handleColor = false;
        return handleColor;
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] classNames =
                getResources()
                        .getStringArray(
                                R.array.activity_000_classes);
        return classNames;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION =
            "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_READY =
            "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE =
            "PlaylistIsExpandable";

    /**
     * The scroll offset is stored only while the info dialog shows, so onCreate otherwise restores
     * it as 0. The lookup item is stored only while a lookup is under way.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        }

        outState.putString(LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                int scrollY = scrollView.getScrollY();
                trackInfoScrollY = scrollY;
                outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString("StatusText", statusText);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * On return to a stopped screen, an expandable playlist is brought up to date from the
     * manager's saved status. EXPANDED triggers a new expansion, and SAVED reloads the saved file
     * with a one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio496652_PlaylistManager.getSavedStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Binds the playback service with its START action unless a bind is already pending or done,
     * binds the cache service, and registers the three broadcast receivers. It then refreshes the
     * controls. Each step is guarded by a flag that onStop resets.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent intent = new Intent("com.quarero.Tembang.Lawas.Malaysia.audio.action.START", null, this,
                    AudioService.class);
            // Playback connections bind with player type 0, as the play intents do.
            intent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quarero.Tembang.Lawas.Malaysia.broadcast.STATE_CHANGED");
            filter.addAction("com.quarero.Tembang.Lawas.Malaysia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.quarero.Tembang.Lawas.Malaysia.broadcast.POSITION_CHANGED");
            filter.addAction("com.quarero.Tembang.Lawas.Malaysia.broadcast.TRACK_CHANGED");
            filter.addAction("com.quarero.Tembang.Lawas.Malaysia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.quarero.Tembang.Lawas.Malaysia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.quarero.Tembang.Lawas.Malaysia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.quarero.Tembang.Lawas.Malaysia.Audio496652.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.quarero.Tembang.Lawas.Malaysia.Audio496652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.quarero.Tembang.Lawas.Malaysia.Audio496652.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.quarero.Tembang.Lawas.Malaysia.Audio496652.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.quarero.Tembang.Lawas.Malaysia.Audio496652.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The scroll position and playlist state are saved on every pause, so they survive even if the
     * process is later killed.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup and drops the service reference, so later callbacks find no
     * service.
     */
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

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds both services and unregisters the receivers. Clearing seekBar makes
     * progressUpdater return at its next tick. The title view is cleared so it is looked up again
     * after restart.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio496652_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceStartRequested) {
            unbindService(playerConnection);
            this.serviceBound = false;
            serviceStartRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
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

        trackTitleView = null;

        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Feature switches read by the context menu builders and handlers. They start enabled and no
     * shown code changes them.
     */
    private boolean shareEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Negative positions are ignored. Any other position plays that track.
     */
    @Override
    public final void onItemClick(
            int menuPosition) {
        if (menuPosition < 0) {
            return;
        }
        playTrack(menuPosition);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action (1 ringtone, 2 notification sound, 3 alarm, 4 share,
     * 6 track info) and its item id carries the track position. onContextItemSelected reads both
     * back. The ringtone entry appears only on devices with telephony.
     */
    @Override
    public final void onCreateContextMenu(
            ContextMenu contextMenu,
            int menuPosition) {
        if (playlist != null) {
            if (playlist.isValidIndex(menuPosition)) {
                AudioItem audioItem = playlist.getItem(menuPosition);
                if (audioItem != null) {
                    contextMenu.setHeaderTitle(audioItem.title);
                    contextMenu
                            .add(6, menuPosition, 0,
                                    R.string.audio_context_menu_track_info);
                } else {
                    contextMenu
                            .setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && hasTelephony()) {
                    contextMenu
                            .add(1, menuPosition, 0,
                                    R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    contextMenu
                            .add(2, menuPosition, 0,
                                    R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    contextMenu
                            .add(3, menuPosition, 0,
                                    R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    contextMenu
                            .add(4, menuPosition, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * ringtoneType (1, 2 or 3) also serves as the permission request code, so
     * onRequestPermissionsResult knows which sound to set. The type and position are stored first
     * because the permission reply comes back asynchronously.
     */
    private void setRingtoneWithPermission(int ringtoneType, int position) {
        permissionRequestCode = ringtoneType;
        pendingTrackIndex = position;

        int havePermission =
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (havePermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // When a rationale should be shown, OK asks for storage permission. Cancel or back
                // forgets the pending request.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog,
                                    int responseId) {
                                switch (responseId) {
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        String[] permissions =
                                                new String[] {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE };
                                        ActivityCompat.requestPermissions(
                                                Audio496652.this,
                                                permissions,
                                                permissionRequestCode);
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            } else {
                String[] permissions =
                        new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE };
                ActivityCompat.requestPermissions(this, permissions,
                        ringtoneType);
                return;
            }
        }

        // With permission already held, the sound is set at once: 1 maps to TYPE_RINGTONE, 2 to
        // TYPE_NOTIFICATION and 3 to TYPE_ALARM.
        switch (ringtoneType) {
            case 1: {
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                break;
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private int permissionRequestCode = -1;

    private int pendingTrackIndex = -1;

    /**
     * Opens the system write-settings screen for this package after the user confirms. The result
     * comes back to onActivityResult under request code 50, with the pending type and position
     * kept in the fields.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int position) {
        permissionRequestCode = ringtoneType;
        pendingTrackIndex = position;
        String message =
                getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int responseId) {
                switch (responseId) {
                    default:
                    case DialogInterface.BUTTON_NEGATIVE: {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE:

                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.quarero.Tembang.Lawas.Malaysia"));
                        startActivityForResult(intent, 50);
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The grant is judged by canWriteSettings instead of resultCode. On success, the pending
     * request continues with the storage permission step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {

                    if (permissionRequestCode != -1 &&
                            pendingTrackIndex != -1) {
                        setRingtoneWithPermission(permissionRequestCode,
                                pendingTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The same click handler serves OK and Cancel and tells them apart by the button id it
     * receives.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener buttonClickHandler,
            DialogInterface.OnCancelListener cancelHandler) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonClickHandler)
                .setNegativeButton(android.R.string.cancel, buttonClickHandler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    /**
     * Request codes 1, 2 and 3 are the ringtone types chosen in setRingtoneWithPermission. A grant
     * sets the pending track's sound. Other codes go to the base class. The pending state is
     * cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {

        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
            }
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Maps a RingtoneManager type to its display name for error messages. Any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " +
                        ringtoneType);
            }
        }
        String soundTypeName = getString(resId);
        return soundTypeName;
    }

    /**
     * Sets a track as ringtone, notification or alarm sound by starting SetRingtoneService with
     * the item, the playlist folder and the type. It refuses, with a toast, when external storage
     * is not mounted, there is no playlist or valid item, the item is a live stream, or a ringtone
     * is asked for on a device without telephony.
     */
    private void setRingtone(int itemIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(itemIndex)) {
                    selectedItem = playlist.getItem(itemIndex);
                }
                if (selectedItem == null) {
                    String errorMsg;
                    errorMsg =
                            getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
                } else if (selectedItem.type.isLiveStream()) {
                    String errorMsg =
                            getString(
                                    R.string.unable_to_set_live_stream,
                                    getSoundTypeName(ringtoneType));

                    Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
                } else {
                    if (!hasTelephony()) {
                        if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    Intent intent =
                            new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.quarero.Tembang.Lawas.Malaysia.SetRingtoneService.AUDIO_ITEM",
                            selectedItem);
                    intent.putExtra("com.quarero.Tembang.Lawas.Malaysia.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.quarero.Tembang.Lawas.Malaysia.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(intent);
                }
            } else {
                String errorMsg;
                errorMsg = getString(R.string.error_no_playlist);

                Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
            }
        } else {
            String errorMsg =
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType));

            Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The item id is the track position chosen in onCreateContextMenu, and the group id picks the
     * action. An id of -1, or an unknown group, goes to the base class. Every handled group
     * returns true even when its guards stop it from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        String title;

        boolean handled = false;

        int itemPosition = menuItem.getItemId();
        if (itemPosition != -1) {
            boolean callSuper = false;
            switch (menuItem.getGroupId()) {
                default:
                    callSuper = true;
                    break;

                case 1:

                    // A write-settings grant is needed first. Without it the request is parked and
                    // the settings screen is opened, and onActivityResult resumes it.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, itemPosition);
                        } else {
                            requestWriteSettingsPermission(1,
                                    itemPosition);
                        }
                    }
                    break;

                case 2:

                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2,
                                    itemPosition);
                        } else {
                            requestWriteSettingsPermission(2,
                                    itemPosition);
                        }
                    }
                    break;

                case 3:

                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3,
                                    itemPosition);
                        } else {
                            requestWriteSettingsPermission(3,
                                    itemPosition);
                        }
                    }
                    break;

                case 4:

                    if (shareEnabled) {
                        // A missing item or playlist shows a toast and no share intent is started.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(itemPosition);
                            if (selectedItem != null) {
                                String shareText =
                                        buildShareText(selectedItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(
                                            R.string.listening_to,
                                            AppNames.getAppName(this, appId));
                                }

                                shareIntent = new Intent(
                                        android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");

                                shareIntent.putExtra(
                                        android.content.Intent.EXTRA_TEXT,
                                        shareText);

                            } else {
                                int errorResId;
                                String errorMsg;

                                errorResId =
                                        R.string.error_could_not_get_selected_item;
                                errorMsg = getString(errorResId);

                                Toast.makeText(this, errorMsg,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            int errorResId;
                            String errorMsg;

                            errorResId = R.string.error_no_playlist;
                            errorMsg = getString(errorResId);

                            Toast.makeText(this, errorMsg,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Downloads a cacheable, non-live track and plays it once the download is done.
                // The play request travels as a PendingIntent carrying the track index, playlist
                // id, manager prefix and title, plus a second PendingIntent that loads the saved
                // playlist JSON. Separate RequestCodes.next() values keep the two pending intents
                // distinct.
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemPosition);
                        if (item != null) {
                            if (item.isCacheable()) {
                                if (!item.type.isLiveStream()) {
                                    int requestId =
                                            RequestCodes.next();

                                    Playlist itemPlaylist = playlist;
                                    title = item.title;
                                    Intent audioServiceIntent =
                                            new Intent(
                                                    "com.quarero.Tembang.Lawas.Malaysia.audio.action.PLAY",
                                                    null, this,
                                                    AudioService.class);
                                    audioServiceIntent
                                            .putExtra(
                                                    "com.quarero.Tembang.Lawas.Malaysia.extra.TRACK_INDEX",
                                                    itemPosition);
                                    audioServiceIntent.putExtra(
                                            "com.quarero.Tembang.Lawas.Malaysia.extra.PLAYER_TYPE",
                                            0);
                                    if (itemPlaylist != null) {
                                        audioServiceIntent
                                                .putExtra(
                                                        "com.quarero.Tembang.Lawas.Malaysia.extra.PLAYLIST_ID",
                                                        itemPlaylist.id);
                                    }
                                    audioServiceIntent
                                            .putExtra(
                                                    "com.quarero.Tembang.Lawas.Malaysia.extra.PLAYLIST_MANAGER_PREFIX",
                                                    Audio496652_PlaylistManager.getPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        audioServiceIntent.putExtra(
                                                "com.quarero.Tembang.Lawas.Malaysia.extra.TITLE",
                                                title);
                                    }
                                    Intent plmIntent =
                                            Audio496652_PlaylistManager
                                                    .createLoadIntent(this,
                                                            "Audio496652_playlist.json");
                                    audioServiceIntent
                                            .putExtra(
                                                    "com.quarero.Tembang.Lawas.Malaysia.extra.PLAYLIST_LOAD_INTENT",
                                                    PendingIntent
                                                            .getService(
                                                                    this,
                                                                    RequestCodes.next(),
                                                                    plmIntent,
                                                                    0));

                                    PendingIntent pendingIntent;
                                    pendingIntent =
                                            PendingIntent.getService(
                                                    this,
                                                    requestId,
                                                    audioServiceIntent,
                                                    0);

                                    // A bound cache service gets the download request directly.
                                    // Otherwise the cache service is started with the DOWNLOAD
                                    // action, AUTOPLAY set to true and the pending play intent.
                                    if (pendingIntent != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService
                                                    .downloadFile(
                                                            item.uri,
                                                            false,
                                                            true,
                                                            pendingIntent);
                                        } else {
                                            final String serviceAction =
                                                    "com.quarero.Tembang.Lawas.Malaysia.AudioCache.action.DOWNLOAD";

                                            Intent serviceIntent =
                                                    new Intent(
                                                            serviceAction,
                                                            null,
                                                            getApplicationContext(),
                                                            AudioCacheService.class);
                                            serviceIntent
                                                    .putExtra(
                                                            "com.quarero.Tembang.Lawas.Malaysia.extra.FROM_URI",
                                                            item.uri);
                                            serviceIntent.putExtra(
                                                    "com.quarero.Tembang.Lawas.Malaysia.extra.AUTOPLAY",
                                                    true);
                                            serviceIntent
                                                    .putExtra(
                                                            "com.quarero.Tembang.Lawas.Malaysia.extra.AUTOPLAY_INTENT",
                                                            pendingIntent);
                                            startService(serviceIntent);
                                        }
                                        getAnalyticsEventName();
                                        getActivityTitleForAnalytics();

                                    } else {
                                        int errorResId;
                                        String errorMsg;

                                        errorResId =
                                                R.string.error_unable_to_start_audio_service;
                                        errorMsg = getString(errorResId);

                                        Toast.makeText(this, errorMsg,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                    break;

                // Downloads a cacheable, non-live track without autoplay, either directly through
                // the bound cache service or by starting it with the DOWNLOAD action.
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemPosition);
                        if (item != null) {
                            if (item.isCacheable()) {
                                if (!item.type.isLiveStream()) {
                                    if (audioCacheService == null) {
                                        final String serviceAction =
                                                "com.quarero.Tembang.Lawas.Malaysia.AudioCache.action.DOWNLOAD";

                                        Intent serviceIntent =
                                                new Intent(
                                                        serviceAction,
                                                        null,
                                                        getApplicationContext(),
                                                        AudioCacheService.class);
                                        serviceIntent.putExtra(
                                                "com.quarero.Tembang.Lawas.Malaysia.extra.FROM_URI",
                                                item.uri);
                                        serviceIntent
                                                .putExtra(
                                                        "com.quarero.Tembang.Lawas.Malaysia.extra.AUTOPLAY",
                                                        false);

                                        startService(serviceIntent);
                                    } else {
                                        audioCacheService
                                                .downloadFile(item.uri);
                                    }
                                }
                            }
                        }
                    }
                    break;

                // A download can be cancelled only through a bound cache service. Without one the
                // choice does nothing.
                case 13:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem item = playlist.getItem(itemPosition);
                            if (item != null) {
                                audioCacheService
                                        .cancelDownload(item.uri);
                            }
                        }
                    }
                    break;

                case 14:
                case 15:

                    playTrack(itemPosition);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause, stop and rewind act only when the chosen row is the current track of the
                // playlist the service holds.
                case 16:
                    if (audioService != null) {
                        boolean isCurrentTrack = false;
                        if (playlist != null) {
                            isCurrentTrack =
                                    playlist.isSamePlaylist(audioService
                                            .getPlaylist()) &&
                                            playlist.isCurrentIndex(itemPosition);
                            if (isCurrentTrack) {
                                Intent serviceIntent;
                                audioService.startPosition = 0;
                                audioService.setAutoStart(false);
                                serviceIntent =
                                        new Intent(audioService.getPauseAction(),
                                                null, this,
                                                audioService.getClass());

                                startService(serviceIntent);
                            }
                        }
                    }
                    break;

                case 17:
                    if (audioService != null) {
                        boolean isCurrentTrack = false;
                        if (playlist != null) {
                            isCurrentTrack =
                                    playlist.isSamePlaylist(audioService
                                            .getPlaylist()) &&
                                            playlist.isCurrentIndex(itemPosition);
                            if (isCurrentTrack) {
                                Intent serviceIntent;
                                audioService.startPosition = 0;
                                audioService.setAutoStart(false);
                                serviceIntent =
                                        new Intent(audioService.getStopAction(),
                                                null, this,
                                                audioService.getClass());

                                startService(serviceIntent);
                            }
                        }
                    }
                    break;

                // The current track is sought to 0 and its saved progress reset. Any other track
                // only has its saved progress reset, and only when the cache service is bound. The
                // list redraws when either happened.
                case 18:
                    if (audioService != null) {
                        boolean isCurrentTrack = false;
                        if (playlist != null) {
                            isCurrentTrack =
                                    playlist.isSamePlaylist(audioService
                                            .getPlaylist()) &&
                                            playlist.isCurrentIndex(itemPosition);
                            if (isCurrentTrack) {
                                audioService.startPosition = 0;
                                audioService.setAutoStart(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService
                                            .setProgress(
                                                    playlist
                                                            .uriAt(itemPosition),
                                                    0);
                                }
                                handled = true;
                            } else if (audioCacheService != null) {
                                audioCacheService
                                        .setProgress(
                                                playlist
                                                        .uriAt(itemPosition),
                                                0);
                                handled = true;
                            }
                            if (handled) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;

                // Deletes a cached file, directly through the bound cache service or by starting
                // it with the DELETE action.
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemPosition);
                        if (item != null) {
                            if (audioCacheService == null) {
                                final String serviceAction =
                                        "com.quarero.Tembang.Lawas.Malaysia.AudioCache.action.DELETE";

                                Intent serviceIntent =
                                        new Intent(
                                                serviceAction,
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                serviceIntent.putExtra(
                                        "com.quarero.Tembang.Lawas.Malaysia.extra.FROM_URI",
                                        item.uri);

                                startService(serviceIntent);
                            } else {
                                audioCacheService
                                        .deleteCachedFile(item.uri);
                            }
                        }
                    }
                    break;

                // Setting trackInfoItem before showDialog matters, because preparing the progress
                // dialog is what starts the lookup for that item.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemPosition);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

            }

            if (callSuper) {
                return super.onContextItemSelected(menuItem);
            }

        } else {
            return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Expands the refresh action view when the menu item exists. Otherwise it sets
     * startProgressWhenReady so onCreateOptionsMenu expands it later.
     */
    private void showRefreshAction() {
        startProgressWhenReady = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(
                    refreshMenuItem);

        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action view and drops any deferred request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(
                    refreshMenuItem);

        }
        startProgressWhenReady = false;
    }

    /**
     * Creates the adapter on first use and only swaps its playlist afterwards, then restores the
     * saved scroll position. It then performs any autoplay waiting for a playlist. A play starts
     * only if the service is stopped, or paused on another playlist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter =
                    new PlaylistAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_audio496652);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist =
                        playlist.isSamePlaylist(audioService
                                .getPlaylist());

                // && binds tighter than ||, so this reads stopped OR (paused AND another
                // playlist). Example: a service paused on this same playlist is left paused.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean isCurrentPlaylist =
                        playlist.isSamePlaylist(audioService
                                .getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(0);
                }
            }
            // autoPlayPending is cleared even when the service was busy and nothing started, so a
            // later refresh does not autoplay.
            autoPlayPending = false;
        }
    }

    /**
     * Builds a playlist carrying the current modes and name, hands it to the manager, and asks the
     * manager to expand it from the resource arrays and save the result to the playlist JSON. The
     * refresh progress shows until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent plmIntent =
                new Intent(
                        "com.quarero.Tembang.Lawas.Malaysia.Audio496652.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(),
                        Audio496652_PlaylistManager.class);

        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);

        expander.name = "Audio496652/playlist_931864_245788_496652";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Playlist expandedPlaylist = expander.build();

        Audio496652_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

        plmIntent
                .putExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio496652_track_files);
        plmIntent
                .putExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio496652_track_titles);
        plmIntent
                .putExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio496652_track_descriptions);
        plmIntent
                .putExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio496652_track_types);
        plmIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.FILENAME",
                "Audio496652_playlist.json");
        plmIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(plmIntent);

        showRefreshAction();
    }

    /**
     * Sets the icon colours and tints every control with them. -1 takes the primary colour of the
     * toolbar theme, and any other value is used as is. The accent becomes the theme's contrast
     * colour for that icon colour and stays equal to iconColor when the theme does not resolve.
     */
    private void applyToolbarColors(int swatchColor) {
        if (swatchColor == -1) {
            int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                this.iconColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, styleId));
            }
        } else {
            this.iconColor = swatchColor;
        }
        this.accentIconColor = this.iconColor;

        int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            this.accentIconColor = ThemeUtils.getContrastColor(ThemeUtils.getThemedContext(this, styleId), this.iconColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(iconColor);
        }
        TextView currentTimeView =
                (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(iconColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView =
                (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(iconColor);
        }
    }

    /**
     * A real swatch colours the controls bar, and the title colour then becomes the icon colour
     * through applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(titleColor);
    }

    /**
     * The saved preference comes first. loadRepeatMode returns OFF when nothing is stored, so the
     * playlist or service fallbacks apply only when the preferences cannot be opened.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode;
        repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Mode preferences use a fixed file name. The list position uses getPreferences, which is
     * private to this activity.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs =
                getSharedPreferences("com.quarero.Tembang.Lawas.Malaysia.AudioActivity",
                        Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
     * constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName = prefs
                    .getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        return shuffleMode;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Blinking stops only once the time view has been found. The label is then left visible rather
     * than in whichever half of the blink it was.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the cache service's
     * path for it exists on disk.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Handles the transport and mode buttons. Play hands the service this playlist and the current
     * index (0 when there is no playlist). Previous and next go to the service when it holds this
     * playlist, and otherwise only move this list's index and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent playIntent =
                                new Intent(audioService.getPlayAction(), null, this,
                                        audioService.getClass());
                        playIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.PLAYER_TYPE",
                                0);

                        startService(playIntent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent =
                                new Intent(audioService.getPauseAction(), null, this,
                                        audioService.getClass());

                        startService(pauseIntent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent =
                                new Intent(audioService.getStopAction(), null,
                                        this, audioService.getClass());

                        startService(stopIntent);
                    }
                    break;

                case R.id.prev:

                    if (isCurrentPlaylistPlaying()) {
                        Intent prevIntent =
                                new Intent(audioService.getPreviousAction(), null,
                                        this, audioService.getClass());

                        startService(prevIntent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            int errorResId;
                            String errorMsg;

                            errorResId = R.string.error_no_playlist;
                            errorMsg = getString(errorResId);

                            Toast.makeText(this, errorMsg,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:

                    if (isCurrentPlaylistPlaying()) {
                        Intent nextIntent =
                                new Intent(audioService.getNextAction(), null,
                                        this, audioService.getClass());

                        startService(nextIntent);
                    } else {
                        if (playlist != null) {
                            playlist
                                    .advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            int errorResId;
                            String errorMsg;

                            errorResId = R.string.error_no_playlist;
                            errorMsg = getString(errorResId);

                            Toast.makeText(this, errorMsg,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(
                                Playlist.ShuffleMode.SHUFFLE,
                                getString(
                                        R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(
                                Playlist.ShuffleMode.SEQUENTIAL,
                                getString(
                                        R.string.audio_shuffle_is_off));
                    }
                    break;

                // Each tap advances the repeat mode in the cycle OFF, ONE_TRACK, ALL_TRACKS and
                // back to OFF, with a toast naming the new mode.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode currentMode = getRepeatMode();

                    switch (currentMode) {
                        case OFF: {
                            setRepeatMode(
                                    Playlist.RepeatMode.ONE_TRACK,
                                    getString(
                                            R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            setRepeatMode(
                                    Playlist.RepeatMode.ALL_TRACKS,
                                    getString(
                                            R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            setRepeatMode(
                                    Playlist.RepeatMode.OFF,
                                    getString(
                                            R.string.repeat_is_off));
                            break;
                        }
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist, updates the indicator and commits the
     * choice to preferences synchronously. A toast shows only for a non-empty message, so the
     * options menu passes null to stay quiet.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
            String repeatModeMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                String repeatModeName = repeatMode.name();
                prefsEditor.putString("REPEAT_MODE", repeatModeName);
                prefsEditor.commit();
            }
        }
        if (repeatModeMessage != null && repeatModeMessage.length() > 0) {
            showToast(repeatModeMessage);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon. Only OFF is
     * tinted with the accent colour, while the active modes get iconColor through the filter after
     * the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int tint;
            switch (repeatMode) {
                case OFF: {
                    indicator
                            .setImageDrawable(getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    tint = this.accentIconColor;
                    break;
                }
                case ONE_TRACK: {
                    indicator
                            .setImageDrawable(getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp));
                    tint = this.iconColor;
                    break;
                }
                case ALL_TRACKS: {
                    indicator
                            .setImageDrawable(getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    indicator
                            .setColorFilter(ThemeUtils.resolveColor(this,
                                    R.attr.colorPrimary));
                    tint = this.iconColor;
                    break;
                }
                default: {
                    indicator
                            .setImageDrawable(getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.accentIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            indicator.setColorFilter(tint,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shuffles this list when shuffle turns on. The service's list is reshuffled only when its
     * order differs from this list's, or when this screen has no list. The mode is then saved and
     * shown like the repeat mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
            String shuffleModeToast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        } else {
            audioServicePlaylist = null;
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !audioServicePlaylist.hasSameOrder(playlist) : true)) {
                audioServicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                String shuffleModeName = shuffleMode.name();
                prefsEditor.putString("PLAYLIST_MODE", shuffleModeName);
                prefsEditor.commit();
            }
        }

        if (shuffleModeToast != null && shuffleModeToast.length() > 0) {
            showToast(shuffleModeToast);
        }
    }

    /**
     * SEQUENTIAL resets the shuffle icon and uses the accent tint. SHUFFLE keeps the current
     * drawable and uses iconColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int tint;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    indicator
                            .setImageDrawable(getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    tint = accentIconColor;
                    break;
                }
                case SHUFFLE: {
                    tint = iconColor;
                    break;
                }
                default: {
                    indicator
                            .setImageDrawable(getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentIconColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Looks the view up once and caches it. The text is skipped when the layout has no such view.
     */
    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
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
     * Scrolls to the index that saveListPosition stored, or to 0 when none was stored.
     */
    private void restoreListPosition() {
        int scrollPosition = 0;

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            scrollPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager
                        .scrollToPosition(scrollPosition);
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when none is), plus this playlist's playback state and
     * current index, in this activity's own preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {

            int scrollPosition =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollPosition == RecyclerView.NO_POSITION) {
                scrollPosition = 0;
            }

            SharedPreferences prefs =
                    getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", scrollPosition);

                    if (playlist != null) {
                        String state = playlist.playbackState.name();
                        prefsEditor.putString("playerState", state);

                        int trackIndex = playlist.getCurrentIndex();
                        prefsEditor.putInt("currentTrack", trackIndex);
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * The playlist is handed to the manager through its static setCurrentPlaylist before the SAVE
     * intent starts, since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent plmIntent =
                new Intent(
                        "com.quarero.Tembang.Lawas.Malaysia.Audio496652.PlaylistManager.action.SAVE", null,
                        this, Audio496652_PlaylistManager.class);
        plmIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.FILENAME",
                "Audio496652_playlist.json");

        Playlist managerPlaylist = playlist;
        Audio496652_PlaylistManager.setCurrentPlaylist(managerPlaylist);

        startService(plmIntent);
    }

}
