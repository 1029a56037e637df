/*
 * Runs a screen that lists one playlist of audio tracks, with transport controls, a seek bar and
 * per-track context actions. The playlist is either built on the spot from resource arrays or
 * loaded and expanded by Audio623175_PlaylistManager, which reports back through local broadcasts;
 * PlaylistManagerReceiver then swaps in the new playlist, hands it to the playback service and
 * redraws the list. Playback goes through AudioService, which this screen binds in onStart and
 * drives with action intents, while AudioServiceReceiver mirrors its state, position and title
 * into the controls. AudioCacheService is bound alongside it, and once it connects,
 * PlaylistCacheTask reconciles every track's cache record in the background. Shuffle and repeat
 * modes persist in shared preferences, and bindings and receivers are all released in onStop.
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
 * The adapter built in refreshList receives this activity three times, as context, item-click
 * listener and context-menu listener, so taps and long presses on rows arrive here as playlist
 * indexes.
 */
public class Audio623175 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * -1 marks the value as not yet set; onCreate fills it once from AppNames.getThemeColor, and
     * the share paths pass it to AppNames.getAppName to build a fallback text when no track
     * description is available.
     */
    int appNameId = -1;

    /**
     * Background pass over the playlist that brings each track's cache record in line with what is
     * on disk and with what the playback service is doing. It returns a Boolean telling
     * onPostExecute whether any record changed. It is started each time the cache service connects
     * and cancelled in onStop, and it reads the activity's playlist and services from a worker
     * thread.
     */
    final class PlaylistCacheTask extends AsyncTask {

        /**
         * The task reaches the activity's playlist, audioService and cacheService through this
         * reference on every iteration, so it sees whatever those fields hold at that moment.
         */
        Audio623175 activity;

        PlaylistCacheTask(Audio623175 activity) {
            this.activity = activity;
        }

        @Override
        protected Object doInBackground(Object[] args) {
            // get all of the items in the current playlist and check
            // the cache status.
            boolean needToUpdateUI = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // When this policy check is false, no file is looked up and cacheOk stays false
                // below, so every item flagged as downloaded is unpinned and every DOWNLOADED item
                // drops to NONE. For example, with verify false, an item with downloaded set gets
                // setCached(url, false).
                boolean verify = NetworkPolicy.isCacheAllowed();
                // Gates only the QUEUED branch further down; pinned and downloaded checks still
                // run when downloads are not allowed.
                boolean allowQueuedDownloads = NetworkPolicy.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When the service is playing some other playlist, AudioItem.empty() stands in
                    // for the current item, and every use of isCurrent below is paired with
                    // isPlayingThisPlaylist, so no item in this playlist is treated as the current
                    // one.
                    boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = (isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int n = activity.playlist.size();
                    for (int i = 0; i < n; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameTrack(currentItem);
                            // Only tracks that already have a cache record get their pinned or
                            // downloaded state reconciled; a track without a record can still get
                            // a playback state from the block further down if it is the current
                            // one.
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    // Supposedly pinned. If we can verify the file exists,
                                    // we update as ok. Otherwise, mark it not pinned.
                                    boolean cacheOk = false;
                                    if (verify) {
                                        cacheOk = activity.cachedFileExists(cacheItem.fileName);
                                    }
                                    if (!cacheOk) {
                                        // not actually cached.
                                        activity.cacheService.setCached(url, false);
                                        needToUpdateUI = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // no longer flagged as pinned, but set to downloaded.
                                    // If we can verify the file exists, we mark it pinned.
                                    // Otherwise, mark the state as none.
                                    boolean cacheOk = false;
                                    if (verify) {
                                        cacheOk = activity.cachedFileExists(cacheItem.fileName);
                                    }
                                    if (cacheOk) {
                                        activity.cacheService.setCached(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    needToUpdateUI = true;
                                }
                                CacheItem.CacheState itemState = cacheItem.state;
                                // A queued track is handed to the downloader only when downloads
                                // are allowed, the item is cacheable and it is not a live stream.
                                // This step does not mark the UI for refresh on its own.
                                if (allowQueuedDownloads && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if (itemState == CacheItem.CacheState.PLAYING ||
                                           itemState == CacheItem.CacheState.STREAMING) {
                                    // This may be a currently playing item that is stopped
                                    // and no longer playing. Check...
                                    if (!isPlayingThisPlaylist || !isCurrent) {
                                        // it's definitely no longer playing, change its state to stopped.
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        needToUpdateUI = true;
                                    }
                                }
                            }
                            // The current track of this playlist takes its state straight from the
                            // live service: STREAMING or PLAYING depending on isStreaming, or
                            // PAUSED. If the service is neither playing nor paused, the record is
                            // left as it is. This runs whether or not the track had a cache
                            // record.
                            if (isPlayingThisPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    needToUpdateUI = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    needToUpdateUI = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service, no track can be known to be current, so only the
                    // pinned and downloaded reconciliation runs; queued downloads and playing
                    // states are left alone until a later pass.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    // Supposedly pinned. If we can verify the file exists,
                                    // we update as ok. Otherwise, mark it not pinned.
                                    boolean cacheOk = false;
                                    if (verify) {
                                        cacheOk = activity.cachedFileExists(cacheItem.fileName);
                                    }
                                    if (!cacheOk) {
                                        // not actually cached.
                                        activity.cacheService.setCached(url, false);
                                        needToUpdateUI = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // no longer flagged as pinned, but set to downloaded.
                                    // If we can verify the file exists, we mark it pinned.
                                    // Otherwise, mark the state as none.
                                    boolean cacheOk = false;
                                    if (verify) {
                                        cacheOk = activity.cachedFileExists(cacheItem.fileName);
                                    }
                                    if (cacheOk) {
                                        activity.cacheService.setCached(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    needToUpdateUI = true;
                                }
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean; onPostExecute casts it back and only redraws when it is true.
            return needToUpdateUI;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the UI thread. A task that onStop has cancelled does not touch the list, and
            // a pass that changed nothing skips notifyDataSetChanged to avoid redrawing every row.
            if (!isCancelled() && (boolean) result) {
                if (activity.list != null) {
                    RecyclerView.Adapter adapter = activity.list.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

    }

    /**
     * Background colour for the music controls, taken from the toolbar swatch in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTitleText. It is saved under "StatusText" and compared against the
     * no_track string to decide whether incoming now-playing text should replace the title.
     */
    private String statusText;

    /**
     * Each of the three receivers is registered in onStart only when its field is null, then
     * unregistered and set back to null in onStop, so a null field means that receiver is not
     * registered.
     */
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcast;
    private PlaylistCacheTask cacheTask;

    /**
     * Ids for the managed dialogs: onCreateDialog builds each one, onPrepareDialog refreshes it on
     * every showDialog, and removeDialog discards the cached instance.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Root view of the track-info dialog, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Vertical scroll offset of the track-info text. It is saved across recreation and reapplied
     * through a post in onPrepareDialog; showTrackInfo resets it to 0 for each new lookup.
     */
    int trackInfoScrollY;
    /**
     * The track-info strings are filled by setTrackInfo and saved in the bundle, so a recreated
     * screen can redraw the dialog without repeating the lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Non-null while a track-info lookup is pending. It is saved as the "GettingTrackInfo"
     * parcelable, and a restored non-null value makes onCreate load the playlist with an age limit
     * of 0.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task; it is cancelled when the progress dialog is cancelled and in
     * onDestroy, and set back to null by showTrackInfo.
     */
    TrackInfoTask infoTask;
    /**
     * hasNewHtml compares a live stream's uri against this value, and a remote lookup starts only
     * when they differ. The field is volatile, so a write from any thread is visible to the next
     * read.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog is meant to be on screen; the dialog's OK button and cancel
     * listener clear it, and onPrepareDialog fills the views only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * The playlist this screen shows. It is replaced when the playlist manager broadcasts a loaded
     * or expanded playlist, and by the service's own instance when onServiceConnected finds both
     * are the same playlist.
     */
    private Playlist playlist;
    private AudioCacheApi pendingCacheRequest;
    private boolean retainingInstance;
    /**
     * Decides whether the playlist comes from the playlist manager: it selects the load path in
     * onCreate, the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a spinner request that arrived before the refresh menu item existed;
     * onCreateOptionsMenu replays it once the item is found.
     */
    private boolean refreshSpinning;
    /**
     * When true, the first moment both the playlist and the service exist, track 0 starts;
     * refreshList and onServiceConnected each clear the flag after acting on it.
     */
    private boolean pendingAutoRefresh;

    /**
     * Null until the options menu has been created, and null again if the refresh item was
     * removed, which is why startRefreshSpinner falls back to the refreshSpinning flag.
     */
    private MenuItem refreshMenuItem;

    /**
     * Sound-type flags passed to setRingtoneItem and getSoundTypeName. They differ from the
     * context-menu group ids and permission request codes 1 to 3, which are mapped onto them: for
     * example, group 3 becomes request code 3, which becomes ALARM, value 4.
     */
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 4;
    /**
     * The permission request code and the playlist index waiting on a grant, with -1 meaning none.
     * They must survive the trip to the system write-settings screen and back, so that
     * onActivityResult can resume the same request.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTarget = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart; the intents in this class still send
     * player type 0.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView list;
    protected LinearLayoutManager layoutManager;

    /**
     * Negative indexes are ignored; any other index starts playback through playTrack, which also
     * handles the case where the service is not bound yet.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the playlist index;
     * onContextItemSelected reads the pair back. The track-info entry needs a non-null item, and
     * the ringtone entry is offered only when isMobileDataAvailable reports a phone radio. A null
     * playlist or an out-of-range index leaves the menu empty.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        // Set up the context menu.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                if (isMobileDataAvailable()) {
                    menu.add(RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationSoundEnabled) {
                menu.add(NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Wraps this activity and the item in the callback that the asset and file track-info tasks
     * report to.
     */
    private MetadataCallback getMetadataListener(AudioItem item) {
        return new Audio623175_MetadataCallback(this, item);
    }

    /**
     * Builds the share text as the title followed by whichever of artist, album and year are
     * non-empty, comma-separated in parentheses; remote items then get their uri appended after a
     * space. An item without a title shares just its uri. For example, title "A", empty artist,
     * album "B" and year "1990" give "A (B, 1990)". The result is always wrapped in the
     * listening_to string, with an empty argument for a null item.
     */
    private String describeItem(AudioItem item) {
        String s = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String s1 = item.artist;
                String s2 = item.album;
                String s3 = item.year;
                boolean foundOne = false;
                if (s1 != null && s1.length() > 0) {
                    foundOne = true;
                }
                boolean foundTwo = false;
                if (s2 != null && s2.length() > 0) {
                    foundTwo = true;
                }
                boolean foundThree = false;
                if (s3 != null && s3.length() > 0) {
                    foundThree = true;
                }
                s = item.title;
                // The parenthesised part is added only if at least one of the three fields is
                // present, so a bare title gets no empty "()".
                if (foundOne || foundTwo || foundThree) {
                    s += " (";
                    if (foundOne) {
                        s += s1;
                        if (foundTwo) {
                            s += ", ";
                            s += s2;
                        }
                        if (foundThree) {
                            s += ", ";
                            s += s3;
                        }
                    } else if (foundTwo) {
                        s += s2;
                        if (foundThree) {
                            s += ", ";
                            s += s3;
                        }
                    } else if (foundThree) {
                        s += s3;
                    }
                    s += ")";
                }
                String streamTitle = "";
                // The uri of a remote item follows the description so that the shared text carries
                // the stream address.
                if (item.isRemote()) {
                    streamTitle = item.uri;
                    if (s.length() > 0) {
                        s += ' ';
                    }
                    s += streamTitle;
                }
            } else {
                String streamTitle = item.uri;
                if (streamTitle != null && streamTitle.length() > 0) {
                    s = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, s);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class's onCreate runs first; the list, the music controls and the toolbar used
        // below are looked up in the layout it sets through setContentView.
        super.onCreate(savedInstanceState);

        // Must be set here, because onStart uses it to register the three receivers and onStop to
        // unregister them.
        this.localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio623175_activity_title);

        // The controls layout is inflated into the stub at runtime. With NO_ID as the inflated id,
        // the inflated root keeps the id it has in its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // These lookups come after the stub is inflated so that buttons from the controls layout
        // can be found; every button is wired to onClick, which switches on the view id.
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler view is used later without null checks, for example in updateSeekBar and
        // playTrack, so the layout must contain it. Fixed size tells it that row changes do not
        // resize the list itself.
        list = (RecyclerView) findViewById(R.id.recycler);
        list.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        list.setLayoutManager(layoutManager);

        if (this.appNameId == -1) {
            this.appNameId = AppNames.getThemeColor(this);
        }

        boolean gettingTrackInfo = false;

        // Restores the fields that onSaveInstanceState wrote, under the same keys; a restored
        // track-info item also sets gettingTrackInfo, which changes the load age limit below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent autoPlayIntent = getIntent();
        if (autoPlayIntent != null) {
            // -1 means no auto-play. The index is consumed by refreshList or onServiceConnected,
            // whichever finds both the playlist and the service first. A recreated screen does
            // not start the requested track again.
            autoPlayTrack = savedInstanceState == null ? autoPlayIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            autoPlayIntent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoRefresh = false;

        // A load already in progress is not started twice. On a fresh start, only the expandable
        // flags are computed here; the playlist itself arrives through the PLAYLIST_LOADED or
        // PLAYLIST_EXPANDED broadcast, and the spinner is shown if an expansion is under way.
        if (Audio623175_PlaylistManager.isLoading(this)) {
            // loading the playlist.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio623175_track_types, R.array.Audio623175_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio623175_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio623175_track_types, R.array.Audio623175_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, sent as the maximum age of the
                // saved playlist file. It becomes 0 while track info is shown or being fetched.
                long ageLimit = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || gettingTrackInfo) {
                    ageLimit = 0;
                }
                loadPlaylist(ageLimit);
            } else {
                // A non-expandable playlist is built right here from the track resource arrays,
                // carrying the saved shuffle and repeat modes, and the list is filled at once
                // through refreshList without involving the playlist manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio623175/playlist_931864_245788_623175";

                expander = expander.withResources(this, R.array.Audio623175_track_files, R.array.Audio623175_track_titles,
                                    R.array.Audio623175_track_descriptions, R.array.Audio623175_track_types);
                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();

                refreshList();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // Records the display rotation at creation; it stays -1 when no display is returned.
            lastRotation = display.getRotation();
        }

        // 0xffffffff is the value applyToolbarColors treats as "no colour given", so the control
        // colours come from the toolbar theme until a swatch arrives.
        this.applyToolbarColors(0xffffffff);

    }

    private int lastRotation = -1;

    /**
     * Asks the playlist manager service to expand the playlist from the resource arrays sent as
     * extras, then save it to Audio623175_playlist.json. The result comes back as a
     * PLAYLIST_EXPANDED or ERROR broadcast, which stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.quarero.Tembang.Lawas.Malaysia.Audio623175.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio623175_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio623175/playlist_931864_245788_623175";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // The expander here has no resources attached, so the playlist registered as the manager's
        // current one is named and carries modes and owner but no tracks; the track data travels
        // in the intent extras instead.
        Playlist playlist = expander.build();
        Audio623175_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio623175_track_files);
        intent.putExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio623175_track_titles);
        intent.putExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio623175_track_descriptions);
        intent.putExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio623175_track_types);

        intent.putExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.FILENAME",
            "Audio623175_playlist.json");
        intent.putExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
     * the saved scroll position. A pending auto-play index is consumed here if the service is
     * already bound.
     */
    private void refreshList() {
        if (this.list == null) {
            return;
        }
        PlaylistAdapter adapter = (PlaylistAdapter)this.list.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, this.playlist,
                R.layout.audio_list_row_audio623175);
            this.list.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter)this.list.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // The requested track starts only if the service is stopped, or paused on a different
            // playlist. The index is reset either way, so it is used at most once: for example,
            // with autoPlayTrack 2 and the service playing another playlist, nothing plays and
            // autoPlayTrack becomes -1.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoRefresh = false;
            } else if (pendingAutoRefresh) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
                pendingAutoRefresh = false;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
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
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog interrupts the running lookup and removes the
                // dialog, so the next showDialog creates it afresh and starts a new lookup.
                // Nothing happens if no task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text;
                    String s;
                    View heading;
                    View line;

                    text = (TextView)trackInfoView.findViewById(R.id.title_text);
                    s = trackInfoTitle;
                    if (s == null || s.length() == 0) {
                        s = getString(R.string.track_has_no_title);
                    }
                    if (text != null) {
                        text.setText(s);
                    }

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    s = trackInfoArtist;
                    if (s != null && s.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(s);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView)trackInfoView.findViewById(R.id.album_text);
                    s = trackInfoAlbum;
                    if (s != null && s.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(s);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView)trackInfoView.findViewById(R.id.year_text);
                    s = trackInfoYear;
                    if (s != null && s.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(s);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    s = trackInfoShoutcast;
                    if (s != null && s.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(s);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView)trackInfoView.findViewById(R.id.description_text);
                    s = trackInfoDescription;
                    if (s != null && s.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(s);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so that it runs after the new description
                                // has been laid out inside the scroll view.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // A live stream is queried remotely only when hasNewHtml reports that its uri differs
            // from lastBadHtml; otherwise the dialog goes straight to track info with empty stream
            // data. Other items are read as bundled assets or as files.
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (hasNewHtml(item.uri)) {
                            trackInfoItem = item;
                            RemoteTrackInfoTask.ExpansionCallback listener = new Audio623175_StreamInfoCallback(this, item);
                            infoTask = new RemoteTrackInfoTask(listener);
                            infoTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        MetadataCallback listener = getMetadataListener(item);
                        boolean isAssetItem = item.isAsset();
                        if (isAssetItem) {
                            infoTask = new AssetTrackInfoTask(listener);
                        } else {
                            infoTask = new FileTrackInfoTask(listener);
                        }
                        // Assets sit under the playlist folder when one is set: for example, uri
                        // "a.mp3" with folder "tracks" opens "tracks/a.mp3".
                        if (isAssetItem) {
                            try {
                                String assetPath = item.uri;
                                String subdir = playlist.folder;
                                if (subdir != null && !"".equals(subdir)) {
                                    assetPath = subdir + "/" + assetPath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                infoTask.execute(afd);
                            } catch (IOException e) {
                                // An unreadable asset clears the pending lookup, and the title and
                                // description are posted to the handler rather than shown during prepare.
                                e.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    Runnable runnable =
                                        new Audio623175_TrackInfoFallback(this, item);
                                    handler.post(runnable);
                                }
                            }
                        } else {
                            infoTask.execute(item.uri);
                        }
                    }
                } else if (handler != null) {
                    // With no item to look up, the error message is posted instead.
                    Runnable runnable =
                        new Audio623175_TrackInfoError(this);
                    handler.post(runnable);
                }
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle b) {
        super.onSaveInstanceState(b);
        if (trackInfoItem != null) {
            b.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        b.putString("LastBad7Html", lastBadHtml);
        b.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    b.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        b.putString("TrackInfoTitle", trackInfoTitle);
        b.putString("TrackInfoAlbum", trackInfoAlbum);
        b.putString("TrackInfoArtist", trackInfoArtist);
        b.putString("TrackInfoYear", trackInfoYear);
        b.putString("TrackInfoShoutcast", trackInfoShoutcast);
        b.putString("TrackInfoDescription", trackInfoDescription);

        b.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        b.putBoolean("NeedRefreshAction", needRefreshAction);
        b.putBoolean("PlaylistIsExpandable", playlistExpandable);
        b.putString("StatusText", statusText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                int shuffleModeItemId = R.id.shuffle_mode_off;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleModeItemId = R.id.shuffle_mode_on;
                }
                MenuItem modeItem = shuffleSubMenu.findItem(shuffleModeItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                int repeatModeItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatModeItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatModeItemId = R.id.repeat_mode_single;
                        break;
                }
                MenuItem modeItem = repeatSubMenu.findItem(repeatModeItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio623175_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                // Share text comes from the service when it has a prepared track: the now-playing
                // text, unless it equals no_track, then the uri for remote items. Otherwise it
                // comes from the playlist's current item, and if both fail, from the app name. For
                // example, now-playing "Song" on a remote item with uri U gives the listening_to
                // text for "Song", a space, then U.
                String s = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            s = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (s.length() > 0) {
                            s += ' ';
                        }
                        s += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    s = describeItem(audioItem);
                }
                if (s.length() == 0) {
                    s = getString(R.string.listening_to, AppNames.getAppName(this, appNameId));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, s);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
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
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Applies the mode to both the screen's playlist and the service's playlist. The service copy
     * is reshuffled only if its order does not already match, so when both are the same object,
     * the shuffle just done is not repeated. The mode's enum name is committed synchronously under
     * PLAYLIST_MODE, where loadShuffleMode reads it back.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Pushes the mode to the service and the playlist, updates the indicator and commits the enum
     * name under REPEAT_MODE for loadRepeatMode. A toast is shown only when a non-empty text is
     * given; the menu paths pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            switch (id) {
                case R.id.play:
                    // Play hands this screen's playlist to the service and starts at its current
                    // index, or at 0 when there is no playlist.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                        intent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // While the service plays this playlist, previous and next go to the service;
                    // otherwise only the playlist's cursor moves, and the list is redrawn to show
                    // the new selection without starting playback.
                    if (isPlayingThisPlaylist()) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                        startService(prevIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = list.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                        startService(nextIntent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = list.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, and the repeat button
                // cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF, each with a confirming
                // toast.
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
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
                    break;
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A single Toast is reused, so quick repeated taps replace its text instead of queueing
     * several toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    /**
     * SEQUENTIAL tints the shuffle icon with the accent colour and SHUFFLE with the normal colour;
     * any other mode sets its own tint and returns before the shared one.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color = normalColor;
            switch (mode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                }
                case SHUFFLE:
                    color = normalColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the accent colour, ONE_TRACK swaps in the repeat-one icon, and both ONE_TRACK and
     * ALL_TRACKS end up with the normal colour applied after the switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color = normalColor;
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = normalColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = normalColor;
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;

            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * True only for a non-null value that differs from lastBadHtml; a null value returns false.
     * Callers pass a track uri.
     */
    private boolean hasNewHtml(String html) {
        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks the playlist manager to load the saved playlist file no older than the given age. The
     * answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long ageLimitInMilliseconds) {
        Intent intent = new Intent("com.quarero.Tembang.Lawas.Malaysia.Audio623175.PlaylistManager.action.LOAD", null,
            this, Audio623175_PlaylistManager.class);
        intent.putExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.FILENAME",
            "Audio623175_playlist.json");
        intent.putExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.MAX_AGE_MILLISECS",
            ageLimitInMilliseconds);
        startService(intent);
    }

    private void applyToolbarColors(int applicableColor) {
        // With the 0xffffffff argument, the normal colour is taken from the toolbar theme's
        // primary colour, and it stays unchanged if the theme attribute does not resolve. The
        // accent colour is a contrast colour to it, or equal to it without a theme. The normal
        // colour tints the transport buttons and time texts, and the accent colour tints the
        // shuffle and repeat indicators.
        if (applicableColor == 0xffffffff) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                applicableColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                normalColor = applicableColor;
            }
        } else {
            normalColor = applicableColor;
        }

        accentColor = normalColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getContrastColor(ThemeUtils.getThemedContext(this, themeId), normalColor);
        }

        ImageView buttonImage = (ImageView) findViewById(R.id.play);
        if (buttonImage != null) {
            buttonImage.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        buttonImage = (ImageView) findViewById(R.id.pause);
        if (buttonImage != null) {
            buttonImage.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView controlText = (TextView) findViewById(R.id.track_title);
        if (controlText != null) {
            controlText.setTextColor(normalColor);
        }
        controlText = (TextView) findViewById(R.id.time_current);
        if (controlText != null) {
            controlText.setTextColor(normalColor);
        }
        buttonImage = (ImageView) findViewById(R.id.prev);
        if (buttonImage != null) {
            buttonImage.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        buttonImage = (ImageView) findViewById(R.id.next);
        if (buttonImage != null) {
            buttonImage.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        buttonImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (buttonImage != null) {
            buttonImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        buttonImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (buttonImage != null) {
            buttonImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        controlText = (TextView) findViewById(R.id.time_total);
        if (controlText != null) {
            controlText.setTextColor(normalColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int darkMutedColor, int rainbowColor) {
        if (darkMutedColor != 0xffffffff) {
            toolbarColor = darkMutedColor;
            LinearLayout mediaControls = (LinearLayout) findViewById(R.id.music_controls);
            if (mediaControls != null) {
                mediaControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(rainbowColor);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        String s;
        boolean handled = false;
        int index = item.getItemId();
        if (index != -1) {
            int group = item.getGroupId();
            switch (group) {
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Sound settings need two grants in turn: the system write-settings permission,
            // obtained through requestWriteSettings and onActivityResult, and then the storage
            // permission inside setSoundWithPermission.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }
                break;
            case 4: // share
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            s = describeItem(audioItem);
                            if (s.length() == 0) {
                                s = getString(R.string.listening_to, AppNames.getAppName(this, appNameId));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, s);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Download-then-play: the PLAY intent for this track is wrapped in a
                    // PendingIntent and given to the downloader as a follow-up. If the cache
                    // service is not bound, a DOWNLOAD intent carries the same follow-up instead.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Build the pending intent to start the audio service for the track
                        // we are waiting to download.
                        int trackRequestCode = RequestCodes.next();

                        Playlist itemPlaylist = playlist;
                        String itemTitle = audioItem.title;

                        Intent intent = new Intent("com.quarero.Tembang.Lawas.Malaysia.audio.action.PLAY",
                            null, this, AudioService.class);
                        intent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.TRACK_INDEX", index);
                        intent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.PLAYER_TYPE", 0);
                        if (itemPlaylist != null) {
                            intent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.PLAYLIST_ID", itemPlaylist.id);
                        }
                        intent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio623175_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            intent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.TITLE", itemTitle);
                        }

                        // Create the load intent...
                        Intent loadIntent = Audio623175_PlaylistManager.createLoadIntent(this, "Audio623175_playlist.json");
                        // The play intent carries a pending load of Audio623175_playlist.json
                        // along with the playlist id and manager prefix, so whatever fires it can
                        // reload this playlist.
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        intent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        PendingIntent followUpPendingIntent =
                            PendingIntent.getService(this, trackRequestCode, intent, 0);
                        if (followUpPendingIntent != null) {
                            if (cacheService == null) {
                                intent = new Intent("com.quarero.Tembang.Lawas.Malaysia.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.AUTOPLAY", true);
                                intent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.AUTOPLAY_INTENT",
                                    followUpPendingIntent);
                                // Starts the service that handles cache downloads.
                                startService(intent);
                            } else {
                                cacheService.downloadFile(audioItem.uri, false, true, followUpPendingIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Plain download with autoplay off, going either straight to the bound cache
                    // service or through a DOWNLOAD intent when the service is not bound.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.quarero.Tembang.Lawas.Malaysia.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling a download is done only through a bound cache service; there is no
                // intent fallback.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service is playing; they also reset the start position and turn off
                // auto-start.
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(index)) {
                                audioService.startPosition = 0;
                                audioService.setAutoStart(false);
                                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                                startService(pauseIntent);
                            }
                        }
                    }
                }
                break;
            case 17:
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(index)) {
                                audioService.startPosition = 0;
                                audioService.setAutoStart(false);
                                Intent stopIntent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                    }
                }
                break;
            case 18:
                // Restart: for the current track, the player seeks to 0 and the saved progress is
                // cleared; for any other track, only the saved progress is cleared, which needs a
                // bound cache service. The list is redrawn if either happened.
                if (audioService != null) {
                    if (playlist != null) {
                        boolean playlistChanged = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.uriAt(index), 0);
                            }
                            playlistChanged = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.uriAt(index), 0);
                            playlistChanged = true;
                        }
                        if (playlistChanged) {
                            RecyclerView.Adapter adapter = list.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            case 19: {
                // Deletes the track's cached file, through the bound service or by a DELETE intent
                // when it is not bound.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.quarero.Tembang.Lawas.Malaysia.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            return super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle b) {
        super.onRestoreInstanceState(b);
    }

    /**
     * Starting tints; applyToolbarColors replaces them in onCreate once the toolbar theme
     * resolves.
     */
    private int normalColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = null;
            status = Audio623175_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Named preferences holding PLAYLIST_MODE and REPEAT_MODE. These are separate from
        // getPreferences, the activity's own store, which holds the list position.
        return getSharedPreferences("com.quarero.Tembang.Lawas.Malaysia.AudioActivity", Context.MODE_PRIVATE);
    }

    private void restoreListPosition() {
        // Reads the stored first row, with 0 when none is stored, and scrolls there.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }
    }

    private void saveListPosition() {
        // Saves the first completely visible row along with the playlist's playback state name and
        // current index; the values are committed synchronously.
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // If findFirstCompletelyVisibleItemPosition() returns -1, it means the currently visible
            // items don't exist. Save a beginning position.
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        // On connect, the seek bar and title are updated and the pause blink starts. If the
        // service has no playlist or an empty one, it receives this screen's playlist without
        // auto-start. If it is the same playlist, the service's instance is adopted here and in
        // the adapter so that both share one current index. A pending auto-play index is then
        // played regardless of the service's state.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();

            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    // Show blink if paused.
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist playingPlaylist = audioService.getPlaylist();
                if (playingPlaylist == null || playingPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                } else {
                    if (playlist.isSamePlaylist(playingPlaylist)) {
                        playlist = playingPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)list.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playingPlaylist);
                        }
                    }
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoRefresh = false;
                } else if (pendingAutoRefresh) {
                    playTrack(0);
                    pendingAutoRefresh = false;
                }
            }
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIcon(shuffleMode);
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private Playlist.RepeatMode getRepeatMode() {
        // Saved preferences win over everything else. Because loadRepeatMode falls back to OFF
        // when the key is missing, the playlist, service and OFF fallbacks below are reached only
        // when no preferences object is returned.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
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
        // Same order as getRepeatMode: preferences first, with SEQUENTIAL when the key is missing,
        // then the playlist, then the service.
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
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

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored text is not the name of a
            // RepeatMode constant.
            return Playlist.RepeatMode.valueOf(modeName);
        }
        return null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException if the stored text is not the name of a
            // ShuffleMode constant.
            return Playlist.ShuffleMode.valueOf(modeName);
        }
        return null;
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Once connected, the cache service gets its working file and this screen's own cache file
        // merged in, and only then does a fresh reconciliation task start, so the task sees the
        // merged records.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeCacheFile("Audio623175_cache.dat");
            cacheTask = new PlaylistCacheTask(Audio623175.this);
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingCacheRequest = null;
        }
    };

    /**
     * Each run flips the current-time view between visible and invisible. The blinker is started
     * when playback is paused, and hideTrackTitleBlink stops it and leaves the view visible.
     */
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    private boolean titleBlinkOn = false;

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent = new Intent("com.quarero.Tembang.Lawas.Malaysia.audio.action.START",
                null, this, AudioService.class);
            startIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (serviceReceiver == null) {
            IntentFilter serviceFilter =
                new IntentFilter("com.quarero.Tembang.Lawas.Malaysia.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.quarero.Tembang.Lawas.Malaysia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.quarero.Tembang.Lawas.Malaysia.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.quarero.Tembang.Lawas.Malaysia.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.quarero.Tembang.Lawas.Malaysia.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                localBroadcast.registerReceiver(serviceReceiver, serviceFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter =
                new IntentFilter("com.quarero.Tembang.Lawas.Malaysia.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.quarero.Tembang.Lawas.Malaysia.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter =
                new IntentFilter("com.quarero.Tembang.Lawas.Malaysia.Audio623175.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.quarero.Tembang.Lawas.Malaysia.Audio623175.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.quarero.Tembang.Lawas.Malaysia.Audio623175.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.quarero.Tembang.Lawas.Malaysia.Audio623175.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.quarero.Tembang.Lawas.Malaysia.Audio623175.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        updateSeekBar();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of play and pause is visible. Pause shows only when playback is running on
        // this screen's playlist, so a service playing another playlist leaves the play button
        // visible.
        boolean playing = false;
        if (isPlaying && isPlayingThisPlaylist()) {
            playing = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneItem(pendingPermissionTarget, RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneItem(pendingPermissionTarget, NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneItem(pendingPermissionTarget, ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionTarget = -1;
    }

    private void setSoundWithPermission(int requestCode, int index) {
        // The pending pair is stored first because both the rationale dialog and
        // onRequestPermissionsResult use it later. With storage access already granted, the sound
        // is set at once and the pair is cleared; otherwise the request goes out, with an
        // explanation first if the system asks for one.
        pendingPermissionRequest = requestCode;
        pendingPermissionTarget = index;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            boolean explain = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (explain) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio623175.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionTarget = -1;
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTarget = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTarget = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setRingtoneItem(index, RINGTONE);
                    break;
                case 2:
                    setRingtoneItem(index, NOTIFICATION);
                    break;
                case 3:
                    setRingtoneItem(index, ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionTarget = -1;
        }
    }

    private void requestWriteSettings(int requestCode, int index) {
        // Shows an explanation. OK opens the system screen for granting write-settings access to
        // this app under request code 50, and onActivityResult picks the request up from there.
        // Any other answer or a cancel clears the pending pair.
        pendingPermissionRequest = requestCode;
        pendingPermissionTarget = index;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.quarero.Tembang.Lawas.Malaysia"));
                        startActivityForResult(intent, 50);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionTarget = -1;
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionTarget = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionTarget = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime grant for writing system settings, so true is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen, a granted request is replayed through
        // setSoundWithPermission, which moves on to the storage-permission step; a refusal drops
        // the pending request.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionTarget != -1) {
                    setSoundWithPermission(pendingPermissionRequest, pendingPermissionTarget);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionTarget = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isMobileDataAvailable() {
        // Despite its name, this reports whether the device has a phone radio: only
        // PHONE_TYPE_NONE gives false, and a missing telephony service counts as true.
        boolean mobileDataEnabled = true;
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                mobileDataEnabled = false;
            }
        }
        return mobileDataEnabled;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void setRingtoneItem(int index, int ringtoneType) {
        // Each refusal is shown as a toast naming the sound type: no mounted external storage, a
        // live stream, or a ringtone on a device without a phone radio. Otherwise the item, its
        // folder and the sound type are handed to SetRingtoneService, whose result comes back as a
        // local broadcast.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (!isMobileDataAvailable() && ringtoneType == RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.quarero.Tembang.Lawas.Malaysia.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.quarero.Tembang.Lawas.Malaysia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.quarero.Tembang.Lawas.Malaysia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int ringtoneType) {
        // Only the three sound-type flags are accepted; any other value throws
        // IllegalArgumentException.
        int stringId = -1;
        String name = "";
        switch (ringtoneType) {
            case RINGTONE:
                stringId = R.string.ringtone;
                break;
            case NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        name = getString(stringId);
        return name;
    }

    private void playTrack(int index) {
        // The playlist's current index is set first, so the service and the list agree on the
        // selection. Nothing is sent if the adapter has no item at that index or no service is
        // bound.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)(list.getAdapter());
        AudioItem trackAudioItem = null;
        if (adapter != null) {
            trackAudioItem = (AudioItem)adapter.getItem(index);
        }
        if (trackAudioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoStart(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
                playIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.TRACK_INDEX", index);
                startService(playIntent);
                // Dropping the cached title view makes updateSeekBar's check see null, so the next
                // update takes the now-playing text from the service instead of keeping the old
                // title.
                trackTitleView = null;
                // If the service is not bound yet, the same play intent is used to bind it, and
                // onServiceConnected then updates the controls.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setTitleText(String text) {
        // The text is stored even when the title view cannot be found, so it is still saved and
        // compared later.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when both the service and the playlist exist and the service reports the same
        // playlist; most playback controls and all service broadcasts are gated on this.
        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                return true;
            }
        }
        return false;
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void startRefreshSpinner() {
        // With the menu item available, the spinner starts at once; otherwise the request is
        // remembered in refreshSpinning and replayed by onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void stopRefreshSpinner() {
        // Collapses the spinner when the item exists and clears any remembered request, so a menu
        // created later does not start it again.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * serviceBindRequested is set before bindService returns and serviceBound is set on connect;
     * onStop unbinds when either is set, then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean cacheBound = false;

    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * These switches decide which context-menu entries are offered and whether the matching
     * actions run; all are on here.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Created along with the activity on the main thread, so runnables posted from lookup
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    void showTrackInfo(final AudioItem item, final StreamInfo trackInfo) {
        // The task and pending item are cleared at once, so that onSaveInstanceState no longer
        // saves a pending lookup. The dialog switch is posted: the progress dialog is removed, the
        // fields are filled, the scroll is reset to 0 and the track-info dialog is shown.
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    // Fills the track info dialog fields from the item and its stream metadata.
    private void setTrackInfo(AudioItem item, StreamInfo trackInfo) {
        String shoutcast;
        // Stream data counts only when it is not the shared empty instance, compared by reference.
        // The song title then follows the track title after a blank line: for example, "Radio" and
        // "Tune" give "Radio", an empty line, then "Tune".
        if (trackInfo != null && trackInfo != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = trackInfo.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle() : item.title;
            // The stream-status block lists online or offline, current and unique listeners, peak,
            // maximum and bitrate, one per line, using the platform line separator.
            shoutcast = new StringBuilder()
                    .append(getString(trackInfo.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(trackInfo.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(trackInfo.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(trackInfo.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are blanked, so onPrepareDialog hides those sections; only the
        // title, stream status and description can show.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Hands the playlist to the audio service, keeping the service's current track selected where possible.
    private void syncServicePlaylist(Playlist updatedPlaylist) {
        // Both callers assign the playlist field before calling, so the equality test compares the
        // service's playlist with the updated one itself. When they differ but are the same
        // playlist, the service's current track is found again in the new copy by its index, then
        // by item, then by uri, and the playback state is carried over. A different playlist
        // leaves the service untouched.
        if (audioService != null && updatedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(updatedPlaylist)) {
                        return;
                    }
                    int savedIndex = servicePlaylist.getCurrentIndex();
                    // The saved index is kept only if the new playlist has the same track there:
                    // for example, if the service is on index 3 and that track moved to 5, indexOf
                    // finds 5. With no current service item, the index becomes -1 and no index is
                    // set.
                    if (savedIndex == -1 ||
                        !AudioItem.areSame(updatedPlaylist.getItem(savedIndex), audioService.getCurrentItem())) {
                        AudioItem serviceAudioItem = audioService.getCurrentItem();
                        if (serviceAudioItem != null) {
                            savedIndex = updatedPlaylist.indexOf(serviceAudioItem);
                            if (savedIndex == -1) {
                                savedIndex = updatedPlaylist.indexOfUri(serviceAudioItem.uri);
                            }
                        } else {
                            savedIndex = -1;
                        }
                    }
                    if (updatedPlaylist.isValidIndex(savedIndex)) {
                        updatedPlaylist.setCurrentIndex(savedIndex);
                    }
                }
                updatedPlaylist.playbackState = audioService.getPlaybackState();
            }
            // This is reached when the service had no playlist, or when the match or same-playlist
            // checks passed. startPosition is reset with each hand-over.
            audioService.setPlaylist(updatedPlaylist);
            audioService.startPosition = 0;
        }
    }

    private boolean cachedFileExists(String fileName) {
        // Null or empty names and an unbound cache service give false without touching the disk.
        // This runs on the reconciliation task's worker thread.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachedPath(fileName)).exists();
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Track index to start once both the playlist and the service are ready; -1 means none. It is
     * taken from the launching intent only on a fresh start.
     */
    private int autoPlayTrack = -1;

    private void updateSeekBar() {
        // The seek bar is looked up again on every call because onStop drops the reference. When
        // the service is not playing this playlist, every control is reset: zero progress, 0:00
        // times, the no_track title, the blink stopped and the list redrawn.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                hideTrackTitleBlink();

                RecyclerView.Adapter adapter = list.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // With a prepared track, the bar's maximum is the duration, and a position of -1
                // shows as 0:00. The title is replaced only if the view was reset or still shows
                // no_track, and while playing, progressUpdater is scheduled to tick once per
                // second.
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    String currentTimeString = "0:00";
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTimeString = TimeFormat.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeString = "0:00";
                    }
                    setCurrentTimeText(currentTimeString);
                    duration = audioService.getDuration();
                    String totalTimeString = "0:00";
                    if (duration != -1) {
                        totalTimeString = TimeFormat.format(duration);
                    }
                    setTotalTimeText(totalTimeString);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only moves made by the user seek, and only while the service plays this
                // playlist; the time text follows the thumb in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String timeString = TimeFormat.format(progress);
                            setCurrentTimeText(timeString);
                        }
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
        }
    }

    /**
     * Receives the RINGTONE_SET and ERROR results from SetRingtoneService while this screen is
     * started.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quarero.Tembang.Lawas.Malaysia.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.quarero.Tembang.Lawas.Malaysia.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quarero.Tembang.Lawas.Malaysia.Audio623175.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isPlaying becomes true when a service is bound and has no playlist, or has the
                // same playlist as this screen before the swap; for example, a service with no
                // playlist counts as playing this one.
                boolean isPlaying = false;
                if (audioService != null) {
                    isPlaying = true;
                    Playlist oldPlaylist = audioService.getPlaylist();
                    if (oldPlaylist != null) {
                        isPlaying = oldPlaylist.isSamePlaylist(playlist);
                    }
                }
                // get saved repeat/shuffle modes
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                // get the playlist
                Playlist updatedPlaylist = Audio623175_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    // restore repeat/shuffle modes in the fresh playlist
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    // let the service know...
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    savePlaylist();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.quarero.Tembang.Lawas.Malaysia.Audio623175.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // create the playlist
                expandPlaylist();
            } else if ("com.quarero.Tembang.Lawas.Malaysia.Audio623175.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // PLAYLIST_EXPANDED follows the same steps as a load but does not save here,
                // because expandPlaylist already asked the manager to save after expanding. The
                // spinner stops even if no playlist came back.
                boolean isPlaying = false;
                if (audioService != null) {
                    isPlaying = true;
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        isPlaying = servicePlaylist.isSamePlaylist(playlist);
                    }
                }
                // get saved repeat/shuffle modes
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                // get the playlist
                Playlist updatedPlaylist = Audio623175_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    // restore repeat/shuffle modes...
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                }
                stopRefreshSpinner();
            } else if ("com.quarero.Tembang.Lawas.Malaysia.Audio623175.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.quarero.Tembang.Lawas.Malaysia.Audio623175.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be the name of a PlaylistStatus constant; only
                // ERROR_EXPANDING changes anything, by stopping the spinner.
                String statusString = intent.getStringExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.STATUS");
                PlaylistStatus status = null;
                if (statusString != null) {
                    status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Receiver with no handling; onStart does not register it.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
            if (!isPlayingThisPlaylist) {
                return;
            }
            if ("com.quarero.Tembang.Lawas.Malaysia.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.quarero.Tembang.Lawas.Malaysia.extra.STATE");
                intent.getIntExtra("com.quarero.Tembang.Lawas.Malaysia.extra.PLAYER_TYPE", 0);
                // The state extra must hold a PlaybackState constant name; valueOf throws
                // otherwise.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Stopped zeroes the controls and blanks the title unless it already shows
                    // no_track. Preparing shows the new now-playing text with the pause button.
                    // Playing runs a full updateSeekBar. Paused shows the play button and starts
                    // the blink. The list is redrawn after any state.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        hideTrackTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            String itemText = audioService.getNowPlayingText();
                            setTitleText(itemText);
                        }
                        updatePlayPauseButtons(true);
                        hideTrackTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        hideTrackTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = list.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.quarero.Tembang.Lawas.Malaysia.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0, and nothing changes before the seek bar
                    // has been found.
                    int position = intent.getIntExtra("com.quarero.Tembang.Lawas.Malaysia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeString = TimeFormat.format(position);
                    setCurrentTimeText(timeString);
                }
            } else if ("com.quarero.Tembang.Lawas.Malaysia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track; when the service is stopped, incoming text blanks the
                // title unless it already shows no_track.
                String text = intent.getStringExtra("com.quarero.Tembang.Lawas.Malaysia.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTitleText(text);
            } else if ("com.quarero.Tembang.Lawas.Malaysia.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing here
            } else if ("com.quarero.Tembang.Lawas.Malaysia.broadcast.ERROR".equals(action)) {
                // Error messages from the service replace the track title; a broadcast without a
                // message changes nothing.
                String errorMessage = intent.getStringExtra("com.quarero.Tembang.Lawas.Malaysia.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            boolean saving = Audio623175_PlaylistManager.isSaving(this);
            if (!saving) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (serviceReceiver != null) {
            localBroadcast.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    private void savePlaylist() {
        // The playlist reaches the manager through setCurrentPlaylist, which must run before
        // startService; the intent carries only the file name.
        Intent intent = new Intent("com.quarero.Tembang.Lawas.Malaysia.Audio623175.PlaylistManager.action.SAVE", null,
            this, Audio623175_PlaylistManager.class);
        intent.putExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.FILENAME",
            "Audio623175_playlist.json");
        Audio623175_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void hideTrackTitleBlink() {
        // Stops the blink and makes sure the time is left visible, since the blink may have
        // stopped on its invisible phase.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick copies the service position into the seek bar and time text, then reposts itself
     * after 1000 ms while playing. The loop ends when playback stops, when the service is gone, or
     * when onStop drops the seek bar reference.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        String timeString = TimeFormat.format(currentPosition);
                        setCurrentTimeText(timeString);
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
