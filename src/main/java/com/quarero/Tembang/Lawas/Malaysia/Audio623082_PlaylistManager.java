/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, keeping one
 * static current playlist and recording progress as a PlaylistStatus persisted to shared
 * preferences. onHandleIntent dispatches on the intent action: load reads a file through
 * PlaylistLoader and checks its age, expand builds a new playlist from four resource string arrays
 * through PlaylistExpander and may then save it, and save writes the current playlist. Each
 * outcome is announced with a local broadcast carrying a filename, a playlist id or the status
 * name. Cancel requests are intercepted in onStartCommand on the main thread, which sets a
 * volatile flag and cancels the active loader or expander before stopping the service.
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

public class Audio623082_PlaylistManager extends IntentService
{
	/**
	 * Shared-preferences file in which setStatus stores the status under the key "STATUS";
	 * readStatus reads the same file from any context.
	 */
	public static final String PREFS_NAME = "com.quarero.Tembang.Lawas.Malaysia.Audio623082.PlaylistManager";

	// Messages to broadcast to the rest of the app


	public static final String BROADCAST_PREFIX = "com.quarero.Tembang.Lawas.Malaysia.Audio623082.PlaylistManager.";

	/**
	 * Every broadcast action shares BROADCAST_PREFIX and is sent with CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "broadcast.ERROR";

	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	// Actions handled by the service
	private static final String ACTION_LOAD = BROADCAST_PREFIX + "action.LOAD";

	private static final String ACTION_EXPAND = BROADCAST_PREFIX + "action.EXPAND";

	private static final String ACTION_SAVE = BROADCAST_PREFIX + "action.SAVE";

	private static final String ACTION_CANCEL = BROADCAST_PREFIX + "action.CANCEL";

	// Extras of the received and broadcast intents
	private static final String EXTRA_PREFIX = "com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Used only when a load intent lacks EXTRA_MAX_AGE_MILLISECS; 86400000 ms is 24 hours.
	 */
	private static final long MAX_AGE_MILLISECS_DEFAULT = 86400000L;

	/**
	 * Sets the max age to 0, which makes loadPlaylist skip the staleness check, so a saved
	 * playlist is accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD,null,context,Audio623082_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getPrefix()
	{
		return BROADCAST_PREFIX;
	}

	/**
	 * The playlist lives in a static field, so it is shared by every service instance and by
	 * callers that never start the service.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Reads the persisted status, so the answer reflects the last setStatus of any instance, even
	 * one that has already stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper wrapper)
	{
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Audio623082_PlaylistManager()
	{
		super("Audio623082_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left running; otherwise a pending or running load is marked
		// cancelled directly through its state field.
		if(status != PlaylistStatus.SAVING && loader != null)
		{
			if(loader.isPending() || loader.isRunning())
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if(expander != null)
		{
			if(expander.isPending() || expander.isRunning())
				expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action))
			{
				// LOADING is persisted before the filename check, so a missing or empty name moves
				// the status from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,MAX_AGE_MILLISECS_DEFAULT);
				if(filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
					return;
				}
				Playlist playlist = loadPlaylist(filename,maxAgeMillis);
				// Cancellation is checked after the load returns, including the flag set by
				// onStartCommand; a cancelled load is reported through BROADCAST_ERROR with
				// CANCELLED_LOADING, not through PLAYLIST_NOT_LOADED.
				if(cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename,null);
				}
				else if(playlist != null)
				{
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is replaced before the broadcast goes out, so a
					// receiver that calls getCurrentPlaylist already sees the loaded one.
					setCurrentPlaylist(playlist);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				else
				{
					// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
					// ERROR_LOADING.
					// Receivers read it from EXTRA_STATUS.
					Intent errBroadcast = new Intent();
					errBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					errBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					errBroadcast.putExtra(EXTRA_STATUS, status.name());		
					errBroadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(errBroadcast);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist currentPlaylist = getCurrentPlaylist();
				if(currentPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String currentPlaylistId = currentPlaylist.id;
				// Resource IDs of the arrays to expand from
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
				int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
				// All four IDs must be supplied; a missing extra defaults to 0, which is not a
				// valid resource ID for getStringArray.
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
				Playlist expandedPlaylist = null;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// A null filename passes this test: saveAfterExpanding can become true, and
				// savePlaylist(expanded, null) then ends in ERROR_SAVING and BROADCAST_ERROR.
				if (!("".equals(filename)))
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);				
				// This early exit uses only the flag set by onStartCommand, since this intent has
				// not yet created its expander.
				if(cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
					return;
				}
				else
				{
					final Resources resources = getResources();
					if(resources != null)
					{
						// Expand the playlist using resource arrays
						expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
						// The expander is stored in the field before expanding, so a cancel
						// arriving through onStartCommand or onDestroy reaches this expansion.
						if(expander != null)
						{
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descrResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The expanded playlist keeps the description, genre, author and
							// artwork of the playlist it came from.
							expander.description = currentPlaylist.description;
							expander.genre = currentPlaylist.genre;
							expander.author = currentPlaylist.author;
							expander.artwork = currentPlaylist.artwork;
							// expand returns the expander itself, and build yields the new
							// playlist.
							expandedPlaylist = expander.expand(files,titles,descriptions,trackTypes).build(); 				
						}
					}
				}
				// Was it cancelled?
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
				else if(expandedPlaylist != null)
				{
					// EXPANDED is persisted before AudioService is notified, so isExpanding
					// already returns false while it handles the new playlist.
					setStatus(PlaylistStatus.EXPANDED);
					
					// Receives the expanded playlist. The current playlist is replaced only
					// below.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// As with loading, the current playlist is replaced before the broadcast so
					// receivers read the expanded one.
					setCurrentPlaylist(expandedPlaylist);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcast);
					// Save the expanded playlist if appropriate
					if (saveAfterExpanding)
						savePlaylist(expandedPlaylist, filename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// SAVING is set here and again inside savePlaylist once its inputs pass
				// validation.
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current when this intent is handled, which may be an
				// expanded one set by an earlier EXPAND.
				Playlist playlist = Audio623082_PlaylistManager.getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Do nothing
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			// Cancel requests are handled here rather than queued for onHandleIntent
			if(ACTION_CANCEL.equals(action))
			{
				// Written on the main thread and read by LOAD and EXPAND handling on the worker
				// thread, hence the volatile field.
				cancelled = true;
				// Cancel any in-progress operations
				if(loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if(expander != null)
					expander.cancel();
				// Stop the service
				stopSelf();
			}
		}
		// The cancel intent is still handed to the superclass, which queues it for onHandleIntent,
		// where it has no effect.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null when the file is stale, missing, failed or cancelled; the reason is left in
	 * status for the caller to broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null)
		{
			try
			{
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// On cancel, null is returned and the status stays LOADING; a failure sets
				// ERROR_LOADING.
				if(!loader.isCancelled() && !loader.hasFailed())
				{
					// Is this playlist too old?
					long ageMillis = now - loader.timestamp;
					// With maxAgeMillis 86400000 and a timestamp 25 hours before now, ageMillis is
					// 90000000, over the limit, so the result is STALE; a timestamp in the future
					// gives a negative age, also STALE; a limit of 0 disables the test.
					if((maxAgeMillis > 0L) && (ageMillis < 0 || ageMillis > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist before onHandleIntent stores it as
						// current.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if(loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException fexc)
			{
				// This handler must come before the IOException one, because FileNotFoundException
				// is a subclass; a missing file gives NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ioexc)
			{
				ioexc.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);				
			}
		}
		return playlist;
	}

	
	/**
	 * A null playlist or a null or empty filename ends in ERROR_SAVING with BROADCAST_ERROR; a
	 * successful write ends in SAVED with PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist != null && filename != null && !("".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			// The loader field also holds the saving loader, which is why onDestroy checks for
			// SAVING before cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Broadcast saving has finished
					broadcastPlaylistSaved(filename);
				}
				catch(IOException ioexc)
				{
					ioexc.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename,null);					
				}
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
		}
	}

	private volatile boolean cancelled = false;

	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile; the same holds for expander and status.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	
	private volatile Playlist.PlaylistExpander expander = null;

	/**
	 * In-memory copy of the last status set; broadcasts read it, while other components use
	 * readStatus on the persisted copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** The current playlist for the app */
	private static Playlist currentPlaylist = null;

	/**
	 * LocalBroadcastManager instance used to send broadcasts within this app.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * commit writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		saveStatus("STATUS", status);
	}
	
	static PlaylistStatus readStatus(ContextWrapper wrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	private void saveStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Send a broadcast when the service encounters an error.
	 * @param playlistId The playlist ID associated with the error. If null, no ID is sent
	 */
	private void broadcastError(String playlistFilename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is always attached, so receivers can tell which failure or cancellation
		// occurred.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(playlistFilename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		if(playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Tell the rest of the app that a playlist has been saved.
	 * 
	 * @param filename The name of the file to which the playlist was saved
	 */
	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

}
