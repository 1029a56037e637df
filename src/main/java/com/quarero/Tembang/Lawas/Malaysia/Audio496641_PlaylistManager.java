/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. A load reads a named file through
 * Playlist.PlaylistLoader, can reject it as too old, and keeps the result in the static
 * currentPlaylist. An expand builds a larger playlist from currentPlaylist plus four string-array
 * resources, and can then save it; a save writes currentPlaylist to a file. Each step records a
 * PlaylistStatus in a field and in private SharedPreferences, so the static helpers can report
 * progress from any Context. A CANCEL intent, handled on the main thread, flags the running loader
 * or expander and stops the service; the worker checks these flags after each step.
 */
package com.quarero.Tembang.Lawas.Malaysia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio496641_PlaylistManager extends IntentService
{
    /**
     * Private preferences file where setStatus stores the latest status under STATUS_KEY;
     * readStatus reads it back without needing this service instance.
     */
    private static final String PREFS_NAME = "com.quarero.Tembang.Lawas.Malaysia.Audio496641.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Each action string selects a branch in onHandleIntent; CANCEL is acted on earlier, in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = "com.quarero.Tembang.Lawas.Malaysia.Audio496641.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.quarero.Tembang.Lawas.Malaysia.Audio496641.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.quarero.Tembang.Lawas.Malaysia.Audio496641.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.quarero.Tembang.Lawas.Malaysia.Audio496641.PlaylistManager.action.CANCEL";
    /**
     * These broadcasts go through LocalBroadcastManager, so only receivers inside this app process
     * get them.
     */
    private static final String BROADCAST_PREFIX = "com.quarero.Tembang.Lawas.Malaysia.Audio496641.PlaylistManager." + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * Extra keys must come from these constants; this prefix lacks the Audio496641 segment that
     * getActionPrefix returns.
     */
    private static final String EXTRA_PREFIX = "com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Static, so the last loaded or expanded playlist outlives any one service instance; EXPAND
     * and SAVE both start from it.
     */
    private static Playlist currentPlaylist;

    /**
     * Set on the main thread by a CANCEL intent and read by the worker after a load or before an
     * expand.
     */
    private volatile boolean cancelled;

    /**
     * Holds the loader of the current load or save, so onStartCommand and onDestroy can mark it
     * CANCELLED while the worker runs.
     */
    private volatile Playlist.PlaylistLoader playlistStore;

    private volatile Playlist.PlaylistExpander playlistExpander;

    public Audio496641_PlaylistManager()
    {
        super("Audio496641_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist; a LOAD intent without this
     * extra gets 86400000 ms, which is 24 hours.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio496641_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, has no file or hits an I/O error.
     * On cancel the status is left as it was; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        // A fresh loader per call means a cancel marks only this run.
        this.playlistStore = new Playlist.PlaylistLoader();
        if(this.playlistStore == null)
        {
            return null;
        }
        Playlist loadedPlaylist;
        try
        {
            // The time is taken before reading, so the time spent in load does not add to the
            // playlist's age.
            long now = System.currentTimeMillis();
            this.playlistStore.load(this, filename);
            // A cancelled load leaves status at LOADING; onHandleIntent then replaces it with
            // CANCELLED_LOADING.
            if(this.playlistStore.isCancelled() || this.playlistStore.hasFailed())
            {
                if (this.playlistStore.hasFailed())
                {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            // Age is read time minus the stored timestamp: with maxAgeMillis 1000 and a timestamp
            // 5000 ms old, age 5000 exceeds 1000 and the load is STALE; a timestamp in the future
            // gives a negative age, also STALE.
            long playlistAge = now - this.playlistStore.timestamp;

            if((maxAgeMillis > 0)
                    && ((playlistAge < 0) || (playlistAge > maxAgeMillis)))
            {
                this.setStatus(PlaylistStatus.STALE);
                return null;
            }

            loadedPlaylist = this.playlistStore.getPlaylist(this);

            this.setStatus(PlaylistStatus.FRESH);

            // AudioService gets the playlist here, before onHandleIntent sends its broadcast.
            AudioService.onPlaylistLoaded(loadedPlaylist);
            return loadedPlaylist;
        }
        catch (FileNotFoundException e)
        {
            // A missing file gets its own status, so NOT_LOADED receivers can tell it apart from
            // other I/O errors.
            this.setStatus(PlaylistStatus.NOT_FOUND);

            return null;
        }

        catch (IOException e)
        {
            e.printStackTrace();

            this.setStatus(PlaylistStatus.ERROR_LOADING);

            return null;
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet, for example before the service has handled
     * any intent.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper
                .getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if((prefs != null)
                && (prefs.contains(STATUS_KEY)))
        {
            status = PlaylistStatus
                    .valueOf(prefs
                            .getString(
                                    STATUS_KEY,
                                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Prefix shared by the action and broadcast names; the extra keys use a different prefix.
     */
    public static String getActionPrefix()
    {
        return "com.quarero.Tembang.Lawas.Malaysia.Audio496641.PlaylistManager.";
    }

    /**
     * Replaces the playlist that later EXPAND and SAVE requests will use.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist and a null or empty filename with ERROR_SAVING and an error
     * broadcast, before any loader is created.
     */
    private void savePlaylist(Playlist playlistToSave, String filename)
    {
        if((playlistToSave == null) ||
                (filename == null) ||
                "".equals(filename))
        {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }

        // SAVING is set first so that onDestroy does not cancel the loader while it writes.
        this.setStatus(PlaylistStatus.SAVING);
        // The loader wraps the playlist to write it, and sits in the field so a CANCEL can still
        // reach it.
        this.playlistStore = new Playlist.PlaylistLoader(playlistToSave);
        if(this.playlistStore == null)
        {
            return;
        }
        try
        {
            this.playlistStore.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastPlaylistSaved(filename);
            // Returning here keeps the error lines below for the case where save throws
            // IOException.
            return;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Field and preferences are updated together; broadcastError reads the field, so callers set
     * status before sending an error.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        this.status = newStatus;
        this.storeStatus(STATUS_KEY, newStatus);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent iSaved = new Intent();
        iSaved.setAction(BROADCAST_PLAYLIST_SAVED);
        iSaved.addCategory(Intent.CATEGORY_DEFAULT);
        iSaved.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(iSaved);
    }

    private void storeStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously, so once setStatus returns, readStatus in another
                // component sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent iError = new Intent();
        iError.setAction(BROADCAST_ERROR);
        iError.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which failure or cancel happened, for example
        // ERROR_EXPANDING or CANCELLED_LOADING.
        iError.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
        {
            iError.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            iError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(iError);
    }

    static Playlist getCurrentPlaylist()
    {
        return Audio496641_PlaylistManager.currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING ? true : false);
    }

    static boolean isLoading(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading because an expand reads resources to build a new playlist.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING) ? true : false);
    }

    static boolean isSaving(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING also counts as saving, since an expand can end with a save in the same
        // request.
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING) ? true : false);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Set here, before any intent reaches onHandleIntent, so every broadcast call has a
        // manager.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        //***** Cancel any loading still in progress, but NOT saving
        if ((this.status != PlaylistStatus.SAVING) &&
                (this.playlistStore != null) &&
                (this.playlistStore.isPending() || this.playlistStore.isRunning()))
        {
            this.playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        //***** Cancel any expanding still in progress
        if ((this.playlistExpander != null) &&
                (this.playlistExpander.isPending() || this.playlistExpander.isRunning()))
        {
            this.playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Nothing to do for a null intent.
        if(intent == null)
        {
            return;
        }
        final String action = intent.getAction();
        if(Audio496641_PlaylistManager.ACTION_LOAD.equals(action))
        {
            // LOADING is stored before the filename check, so even a bad request moves the stored
            // status.
            this.setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if((filename == null) || "".equals(filename))
            {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }

            Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeMillis);
            // This check runs before either result broadcast, so a cancel wins even if a playlist
            // came back and AudioService was already told.
            if((this.cancelled) ||
                    (((this.playlistStore != null) && (this.playlistStore.isCancelled()))) ||
                    ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
            {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            if (loadedPlaylist == null)
            {
                // The status extra tells receivers why nothing loaded: STALE, NOT_FOUND or
                // ERROR_LOADING.
                Intent iNotLoaded = new Intent();
                iNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                iNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                iNotLoaded.putExtra(EXTRA_STATUS, this.status.name());
                iNotLoaded.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(iNotLoaded);
                return;
            }
            if (loadedPlaylist != null)
            {
                Intent iLoaded = new Intent();
                iLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                iLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is set before the broadcast goes out, so receivers that call
                // getCurrentPlaylist see the new playlist.
                Audio496641_PlaylistManager.currentPlaylist = loadedPlaylist;
                iLoaded.putExtra(EXTRA_FILENAME, filename);
                iLoaded.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                this.broadcastManager.sendBroadcast(iLoaded);
            }
            return;
        }
        if(Audio496641_PlaylistManager.ACTION_EXPAND.equals(action))
        {
            this.setStatus(PlaylistStatus.EXPANDING);

            Playlist playlistToExpand = Audio496641_PlaylistManager.currentPlaylist;
            if (playlistToExpand == null)
            {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }

            final String playlistId = playlistToExpand.id;
            // Each resource id defaults to 0 when the intent does not carry it.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Needs the flag plus a filename that is not empty; a null filename passes this test
            // and is then rejected inside savePlaylist.
            boolean saveAfterExpanding = (!"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            Playlist expandedPlaylist = null;
            if (this.cancelled)
            {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlistToExpand.id);
                return;
            }
            else if (playlistToExpand != null)
            {
                final Resources res = getResources();
                if (res != null)
                {
                    this.playlistExpander = new Playlist.PlaylistExpander(
                            playlistToExpand.id, playlistToExpand.title);
                    if (this.playlistExpander != null)
                    {
                        final String[] playlistFiles = res
                                .getStringArray(filesResId);

                        final String[] trackTitles = res
                                .getStringArray(titlesResId);

                        final String[] trackDescriptions = res
                                .getStringArray(descriptionsResId);

                        final String[] trackTypes = res
                                .getStringArray(trackTypesResId);

                        // The expander is built from id and title only, so the remaining metadata
                        // is copied across by hand.
                        this.playlistExpander.description = playlistToExpand.description;

                        this.playlistExpander.genre = playlistToExpand.genre;

                        this.playlistExpander.author = playlistToExpand.author;

                        this.playlistExpander.artwork = playlistToExpand.artwork;

                        final Playlist.PlaylistExpander expandedPlaylistExpander = this.playlistExpander
                                .expand(playlistFiles, trackTitles,
                                        trackDescriptions, trackTypes);

                        expandedPlaylist = expandedPlaylistExpander.build();
                    }
                }
            }

            // Checked after expanding, so a cancel that arrived during expand discards the result.
            if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
            {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            }

            if (expandedPlaylist != null)
            {
                this.setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told first, then receivers get the broadcast and currentPlaylist
                // is replaced.
                AudioService.onPlaylistExpanded(expandedPlaylist);
            }
            else
            {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            }

            if (expandedPlaylist != null)
            {
                Intent iExpanded = new Intent();
                iExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                iExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                Audio496641_PlaylistManager.currentPlaylist = expandedPlaylist;
                iExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                this.broadcastManager.sendBroadcast(iExpanded);
            }

            // The save runs on the same worker after the EXPANDED broadcast, moving status on to
            // SAVING, then SAVED or ERROR_SAVING.
            if (saveAfterExpanding)
            {
                this.savePlaylist(expandedPlaylist, filename);
            }
            return;
        }
        if(Audio496641_PlaylistManager.ACTION_SAVE.equals(action))
        {
            // SAVE always writes whatever currentPlaylist holds at this moment, which is null if
            // nothing has loaded or expanded.
            this.setStatus(PlaylistStatus.SAVING);

            Playlist playlistToSave = Audio496641_PlaylistManager.currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            this.savePlaylist(playlistToSave, filename);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread while the worker may be busy, so a cancel acts at
        // once instead of waiting in the queue.
        if((intent != null) &&
                (ACTION_CANCEL.equals(intent.getAction())))
        {
            this.cancelled = true;

            //***** Request cancellation of the playlist store's current work
            if (this.playlistStore != null)
            {
                this.playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            //***** Request cancellation of any expanding
            if (this.playlistExpander != null)
            {
                this.playlistExpander.cancel();
            }

            // The CANCEL intent is still passed to super below and queued, but onHandleIntent
            // matches no branch for it and returns.
            this.stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
