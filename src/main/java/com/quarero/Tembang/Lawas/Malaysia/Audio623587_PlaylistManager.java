/*
 * Loads, expands and saves a single playlist on an IntentService worker thread, one intent at a
 * time. LOAD reads a file and keeps the result in the static loadedPlaylist. EXPAND builds a new
 * playlist from that stored playlist plus string-array resources. SAVE writes the stored playlist
 * out. So EXPAND and SAVE depend on an earlier LOAD or setLoadedPlaylist call. Each step records a
 * PlaylistStatus in SharedPreferences and reports its outcome through LocalBroadcastManager.
 * CANCEL is acted on in onStartCommand on the main thread, which sets flags that the worker thread
 * checks.
 */
package com.quarero.Tembang.Lawas.Malaysia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Status is kept both in the status field and in preferences, so the static query methods can read
 * progress without holding a service instance.
 */
public class Audio623587_PlaylistManager extends IntentService
{

    /**
     * Besides prefixing the action strings, ACTION_BASE also names the SharedPreferences file that
     * putStatus writes and getStatus reads.
     */
    private static final String ACTION_BASE = "com.quarero.Tembang.Lawas.Malaysia.Audio623587.PlaylistManager";

    private static final String BROADCAST_BASE =
        "com.quarero.Tembang.Lawas.Malaysia.Audio623587.PlaylistManager.broadcast";

    private static final String EXTRAS_BASE = "com.quarero.Tembang.Lawas.Malaysia." +
            "PlaylistManager.extra";

    private static final String ACTION_LOAD = ACTION_BASE + ".action.LOAD";
    /**
     * Callers building an EXPAND intent must supply all four EXTRA_*_RES_ID extras. A missing one
     * is read as 0, and Resources.getStringArray(0) throws Resources.NotFoundException.
     */
    static final String ACTION_EXPAND = ACTION_BASE + ".action.EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + ".action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + ".action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED =
        BROADCAST_BASE + ".PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        BROADCAST_BASE + ".PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
        BROADCAST_BASE + ".PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
        BROADCAST_BASE + ".PLAYLIST_SAVED";
    static final String BROADCAST_ERROR =
        BROADCAST_BASE + ".ERROR";

    public static final String EXTRA_PLAYLIST_ID = EXTRAS_BASE + ".PLAYLIST_ID";

    private static final String EXTRA_FILENAME = EXTRAS_BASE + ".FILENAME";

    /**
     * When this extra is absent, onHandleIntent uses a one-day limit (1000 * 60 * 60 * 24 =
     * 86,400,000 ms). A value of zero turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRAS_BASE +
            ".MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = EXTRAS_BASE +
            ".FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRAS_BASE +
            ".TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRAS_BASE +
            ".DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRAS_BASE +
            ".TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRAS_BASE +
            ".SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = EXTRAS_BASE +
            ".STATUS";



    /**
     * Static, so the playlist outlives the service instance and is shared with getLoadedPlaylist
     * and setLoadedPlaylist. Only a successful LOAD, a successful EXPAND or setLoadedPlaylist
     * replace it.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * Key under which setStatus stores the status enum name inside the ACTION_BASE preferences
     * file.
     */
    private static final String STATUS = "STATUS";

    /** Track playlist load status */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because onStartCommand and onDestroy touch these on the main thread while
     * onHandleIntent uses them on the worker thread. The loader field is also reused for saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Allow the load service to be cancelled before it starts or during loading or expansion.
     */
    private volatile boolean cancelled;


    /**
     * The name passed to super is used for the IntentService worker thread.
     */
    public Audio623587_PlaylistManager()
    {
        super("Audio623587_PlaylistManager");
    }

    /**
     * Builds a LOAD intent that explicitly disables the age check, so the one-day default in
     * onHandleIntent never applies to intents made here.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio623587_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of zero disables the age check.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    /**
     * Returns the playlist only if the load finished without failure and passed the age check.
     * Otherwise it returns null with the reason in status. A cancelled load leaves status
     * unchanged, and the caller's cancellation test handles it. Example: with maxAgeMillis
     * 86,400,000 and a file timestamp two days old, the age is 172,800,000, which exceeds the
     * limit, so the status is STALE. A timestamp in the future gives a negative age and is also
     * STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        PlaylistStatus newStatus;

        if (loader != null)
        {
            try
            {
                // The time is taken before the load, so the age is measured from when loading
                // began, not from when it ended.
                long nowMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if(loader.isCancelled() || loader.hasFailed())
                {
                    // Loading did not complete.
                    if(loader.hasFailed())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else
                {
                    long fileAgeMillis = nowMillis - loader.timestamp;
                    if(maxAgeMillis > 0 && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis))
                    {
                        // Too old.
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // Fresh enough.
                        playlist = loader.getPlaylist(this);
                        newStatus = PlaylistStatus.FRESH;
                        setStatus(newStatus);
                        // AudioService is told about the new playlist here, before onHandleIntent
                        // sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // This must come before the IOException catch because FileNotFoundException is a
                // subclass, so a missing file is reported as NOT_FOUND rather than ERROR_LOADING.
                newStatus = PlaylistStatus.NOT_FOUND;
                setStatus(newStatus);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(newStatus);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever stored. The stored text is always written by
     * putStatus via name(), which lets valueOf map it back. Any other text would make valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status;
        status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(ACTION_BASE,
                Context.MODE_PRIVATE);


        if(preferences != null)
        {
            if(preferences.contains(STATUS))
            {
                status = PlaylistStatus.valueOf(
                        preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Returns ACTION_BASE plus a trailing dot, which is the common prefix of all four action
     * strings.
     */
    public static String getActionPrefix()
    {
        return ACTION_BASE + ".";
    }

    /**
     * Lets other code seed the playlist that EXPAND and SAVE read, without running a LOAD first.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist)
    {
        Audio623587_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING. An IOException
     * during the save reaches the same error path, while success returns early and never reaches
     * it.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader with a save loader is why onDestroy checks for SAVING. That check
            // keeps a running save from being marked cancelled.
            loader = new Playlist.PlaylistLoader(playlist);

            if(loader ==null)
            {
                return;
            }
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field that broadcasts read and persists the value at once, so status queries
     * from other components see the change.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        putStatus(STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit() writes synchronously on the worker thread. By the time a broadcast goes out, the
     * persisted status already matches.
     */
    private void putStatus(String key, PlaylistStatus value)
    {
        SharedPreferences preferences = getSharedPreferences(ACTION_BASE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;

        if(preferences != null)
        {
            editor=preferences.edit();
            if(editor != null)
            {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so every caller sets the status first. The filename and
     * playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }


    static Playlist getLoadedPlaylist()
    {
        return Audio623587_PlaylistManager.loadedPlaylist;
    }
    /**
     * Like the other status queries, this reads persisted state, so the answer can be stale if the
     * process died mid-operation.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status;

        status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status;

        status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast goes through broadcastManager. Creating it here ensures it exists before
        // onHandleIntent runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Stops any pending or running load and expansion when the service is torn down. A loader in
     * use for saving is left alone.
     */
    @Override
    public void onDestroy()
    {
        // A running save is not cancelled.
        if (status != PlaylistStatus.SAVING && loader != null)
        {
            if(loader.isPending() || loader.isRunning())
            {
                // The loader is cancelled by setting its state field directly, unlike the
                // expander, which has a cancel() method.
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if(expander != null)
        {
            if(expander.isPending() || expander.isRunning())
            {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // In EXPAND this local holds the static playlist as it was before expansion, while the
        // static field is later replaced by the expanded result.
        Playlist loadedPlaylist;    // Shadows Audio623587_PlaylistManager.loadedPlaylist

	    if (intent != null)
	    {
		    final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // Loading a playlist.
                final String filename;
                final long maxFileAgeMillis;
                Playlist playlist;

                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // LOAD intents made by createLoadIntent carry 0 here, so only intents built
                // elsewhere without this extra get the one-day limit.
                maxFileAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                if(filename != null && ! "".equals(filename))
                {
                    playlist = loadPlaylist(filename, maxFileAgeMillis);

                    // Cancellation is checked before the result, so a cancel reported by the flag,
                    // the loader or the expander wins over any playlist that was returned.
                    if(cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if(playlist != null)
                    {
                        if(playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The static playlist is set before broadcasting, so receivers that
                            // call getLoadedPlaylist get the new playlist.
                            Audio623587_PlaylistManager.loadedPlaylist = playlist;

                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    // A null or empty filename never reaches the loader and is reported as
                    // ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // Expanding a playlist.
                Playlist playlist; // Made from the loaded playlist.
                final String baseDirectoryName;
                final String filename;
                final int filesResId;
                final int titlesResId;
                final int descriptionsResId;
                final int trackTypesResId;
                boolean save;
                Resources resources;

                setStatus(PlaylistStatus.EXPANDING);
                playlist = null;
                // Expansion always works from the static playlist. If no LOAD or setLoadedPlaylist
                // came first, this is null and the branch below ends the intent with
                // ERROR_EXPANDING.
                loadedPlaylist = getLoadedPlaylist();
                if(loadedPlaylist != null)
                {
                    // The loaded playlist's id is kept so the error broadcasts below can still
                    // name it after the static field changes.
                    baseDirectoryName = loadedPlaylist.id;
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                }
                else
                {
                    // Error, not initialised properly. Expanding without loading first.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null filename leaves the flag as passed,
                // and savePlaylist then reports ERROR_SAVING.
                save = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                        false);

                // This catches a cancel that arrived before expansion started. A cancel during
                // expansion is caught after expand returns.
                if(cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.id);
                    return;
                }
                else if(loadedPlaylist != null &&
                        (resources = this.getResources()) != null)
                {
                    // Set up the expander with all the data.
                    expander = new Playlist.PlaylistExpander(loadedPlaylist.id,
                            loadedPlaylist.title);
                    if(expander != null)
                    {
                        String[] files;
                        String[] titles;
                        String[] descriptions;
                        String[] trackTypes;


                        // Transfer all the data to the expander.
                        files = resources.getStringArray(filesResId);
                        titles = resources.getStringArray(titlesResId);
                        descriptions = resources.getStringArray(descriptionsResId);
                        trackTypes = resources.getStringArray(trackTypesResId);
                        expander.description = loadedPlaylist.description;
                        expander.genre = loadedPlaylist.genre;
                        expander.author = loadedPlaylist.author;
                        expander.artwork = loadedPlaylist.artwork;

                        // Do the interesting bit.
                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
                // A cancel during expansion discards whatever build returned and reports
                // CANCELLED_EXPANDING with the playlist id.
                if(expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, baseDirectoryName);
                }
                else
                {
                    if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist before the EXPANDED
                        // broadcast is sent.
                        AudioService.onPlaylistExpanded(playlist);

                        if(playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one, so a later SAVE or
                            // EXPAND works on the expanded version.
                            Audio623587_PlaylistManager.loadedPlaylist = playlist;

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving within the same intent moves the status from EXPANDED to SAVING,
                        // then to SAVED or ERROR_SAVING, each with its own broadcast.
                        if(save)
                        {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, baseDirectoryName);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saving the loaded playlist.
                final Playlist playlist = getLoadedPlaylist();
                final String filename;

                filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saving is set here before any checks, so an invalid request still moves through
                // SAVING before ending in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(playlist, filename);
            }
            else if(ACTION_CANCEL.equals(action))
            {
                // Do nothing.
            }
		}
    }

    /**
     * Runs on the main thread as soon as an intent arrives, so a CANCEL reaches the worker
     * thread's loader and expander without waiting behind queued work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Cancellation is handled here, before the intent is queued.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            // This flag is what onHandleIntent checks for cancellation in both the LOAD and EXPAND
            // branches.
            cancelled = true;
            if(loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if(expander != null)
            {
                expander.cancel();
            }
            stopSelf();
        }

        // Every intent, including CANCEL, is still passed to super for queueing. The CANCEL branch
        // of onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
