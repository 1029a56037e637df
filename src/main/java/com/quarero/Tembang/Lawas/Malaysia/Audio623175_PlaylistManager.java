/*
 * Runs playlist work on an IntentService worker thread. LOAD reads a saved playlist file with an
 * optional age limit, EXPAND builds a full playlist from four string-array resources, and SAVE
 * writes the current playlist. Each step's PlaylistStatus is kept in a field and in shared
 * preferences, so other components can poll it through readStatus, isLoading and the like. Results
 * go out as local broadcasts. The static currentPlaylist links the actions: LOAD or
 * setCurrentPlaylist fills it, EXPAND reads and replaces it, and SAVE writes it. CANCEL is handled
 * on the main thread in onStartCommand.
 */
package com.quarero.Tembang.Lawas.Malaysia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService queues the intents and handles them one at a time on a single worker thread, then
 * stops itself once the queue is empty.
 */
public class Audio623175_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it survives the service stopping between intents; it is the input for EXPAND and
	 * SAVE.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set in onCreate. Every broadcast goes through it, so only receivers in this process see
	 * them.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * Written on the worker thread in onHandleIntent and read or changed on the main thread in
	 * onStartCommand and onDestroy, so these four fields are volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	/**
	 * Every action and broadcast name begins with this prefix. The prefix without its final dot is
	 * also the shared preferences file name used by readStatus and storeStatus.
	 */
	private static final String ACTION_PREFIX = 
		"com.quarero.Tembang.Lawas.Malaysia.Audio623175.PlaylistManager.";
	/**
	 * The extra keys use a namespace without the Audio623175 part, unlike the action names, and
	 * senders must use these exact strings.
	 */
	private static final String FILENAME_EXTRA = 
		"com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.FILENAME";
	private static final String STATUS_EXTRA =
		"com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.STATUS";
	private static final String EXPAND_ACTION = 
		ACTION_PREFIX + "action.EXPAND";
	
	/**
	 * Create an intent that loads the given playlist file without an age limit.
	 */
	static Intent createLoadIntent(Context context, String audioPlaylistFilename) {
		// The intent names this class explicitly, so it starts this service directly, and its
		// action selects the LOAD branch of onHandleIntent.
		Intent intent = new Intent(ACTION_LOAD, null, context, 
								   Audio623175_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, audioPlaylistFilename);
		// 0 turns off the age check in loadPlaylist. Leaving the extra out applies DEFAULT_MAX_AGE
		// instead.
		intent.putExtra(MAX_AGE_EXTRA, 0L);	// no age limit
		return intent;
	}
	
	private static final String ACTION_LOAD =
		ACTION_PREFIX + "action.LOAD";
	private static final String MAX_AGE_EXTRA = 
		"com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Runs on the worker thread. It returns the playlist after setting FRESH, or returns null
	 * after setting ERROR_LOADING, STALE or NOT_FOUND. A cancelled open returns null with the
	 * status left at LOADING, and onHandleIntent then reports CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String audioPlaylistFilename, long maxAgeMillisecs) {
		// The loader is kept in a field so that onDestroy and onStartCommand can mark it cancelled
		// from the main thread.
		loader = new Playlist.PlaylistLoader();
        if (null != loader) {
	        try {
	        	// now is taken before load, so the age is measured from the moment loading
	        	// started.
	        	long now = System.currentTimeMillis();
	        	loader.load(this, audioPlaylistFilename);
	        	if (loader.isCancelled() || loader.hasFailed()) {
	        		// cancelled or failed while opening
	        		if (loader.hasFailed()) {
	        			setStatus(PlaylistStatus.ERROR_LOADING);
	        		}
	        		return null;
	        	}
	        	// This is the playlist's age, not a date. Example: now 100,000,000 and birthdate
	        	// 10,000,000 give 90,000,000 ms, over the one-day default of 86,400,000, so the
	        	// playlist is STALE.
	        	long playlistBirthdateMillisecs =
	        		now - loader.timestamp;
	        	// A negative age (birthdate in the future) is also stale. A limit of 0 or less
	        	// turns the check off.
	        	if (maxAgeMillisecs > 0 &&
	        			   (playlistBirthdateMillisecs < 0 ||
	        				playlistBirthdateMillisecs > maxAgeMillisecs)) {
	        		setStatus(PlaylistStatus.STALE);
	        		// no current playlist
					return null;
	        	}
		        Playlist playlist = loader.getPlaylist(this);
		        setStatus(PlaylistStatus.FRESH);
		        // hand the loaded playlist to AudioService
		        AudioService.onPlaylistLoaded(playlist);
		        return playlist;
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        
		return null;
	}
	
	/**
	 * Read the status of this PlaylistManager that is saved in shared
	 * preferences.
	 * If nothing is currently saved, it will return PlaylistStatus.UNKNOWN
	 * 
	 * @return the last-known status of this PlaylistManager
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		// The file name is ACTION_PREFIX without its trailing dot, which must match storeStatus
		// exactly; if the two differed, readStatus would always report UNKNOWN.
		final SharedPreferences sharedPref =
			contextWrapper.getSharedPreferences(
					ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
					MODE_PRIVATE);
		if (null != sharedPref) {
			if (sharedPref.contains(STATUS_KEY)) {
				String stringValue = sharedPref.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored string is not the name of
				// a PlaylistStatus constant.
				result = PlaylistStatus.valueOf(stringValue);
			}
		}
		
		return result;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Lets callers supply the playlist that a later EXPAND or SAVE will use without running LOAD.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio623175_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	private static final String ACTION_SAVE =
		ACTION_PREFIX + "action.SAVE";
	
	private void savePlaylist(Playlist playlist, String audioPlaylistFilename) {
		// A null playlist, or a null or empty filename, ends in ERROR_SAVING and an error
		// broadcast.
		if (null != playlist && null != audioPlaylistFilename &&
				!"".equals(audioPlaylistFilename)) {
			// SAVING is set before writing so that onDestroy leaves this loader running.
			setStatus(PlaylistStatus.SAVING);
			// The save loader replaces any load loader in the field, so a CANCEL in onStartCommand
			// then marks this save loader cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
	        if (null == loader) {
	        	return;
	        }
	        try {
				loader.save(this, audioPlaylistFilename);
				// SAVED is stored before the broadcast, so a receiver that calls readStatus sees
				// it.
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(audioPlaylistFilename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		// The error broadcast carries ERROR_SAVING and the filename, which may be null or empty
		// here.
		broadcastError(audioPlaylistFilename, (String) null);
	}

	private static final String STATUS_KEY = "STATUS";
	
	/**
	 * Every status change goes through here, which keeps the field (used by the broadcasts and
	 * onDestroy) and the stored copy (used by readStatus) in step.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		storeStatus(STATUS_KEY, newStatus);
	}

	private static final String SAVED_ACTION = 
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	private void broadcastPlaylistSaved(String audioPlaylistFilename) {
		// send a broadcast intent that the playlist was saved
		Intent resultIntent = new Intent();
		resultIntent.setAction(SAVED_ACTION);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(FILENAME_EXTRA, audioPlaylistFilename);
		broadcaster.sendBroadcast(resultIntent);
	}

	private void storeStatus(String key, PlaylistStatus newStatus) {

		final SharedPreferences sharedPref =
			getSharedPreferences(
				ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
				MODE_PRIVATE);
		if (null != sharedPref) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (null != editor) {
				editor.putString(key, newStatus.name());
				// commit writes synchronously, which is acceptable on the worker thread. Its
				// result is ignored.
				editor.commit();
			}
		}
	}

	private static final String ERROR_ACTION = 
		ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * A null filename or playlistId leaves that extra out. Load errors name the file and expand
	 * errors name the playlist id.
	 */
	private void broadcastError(String audioPlaylistFilename, String playlistId) {
		// send a broadcast intent that an operation on the playlist failed
		Intent resultIntent = new Intent();
		resultIntent.setAction(ERROR_ACTION);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status goes into the broadcast, so setStatus must come before every
		// broadcastError call.
		resultIntent.putExtra(STATUS_EXTRA, status.name());
		if (null != audioPlaylistFilename) {
			resultIntent.putExtra(FILENAME_EXTRA, audioPlaylistFilename);
		}
		if (null != playlistId) {
			resultIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcaster.sendBroadcast(resultIntent);
	}

	public Audio623175_PlaylistManager() {
		// The name is given to the worker thread.
		super("Audio623175_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These checks read the stored status, not the field, so they work without a service instance.
	 * A stored status keeps its value until the next setStatus.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, because onHandleIntent and the broadcast helpers
		// all send through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// No cancel while SAVING, so a write in progress is never cut off.
		if (status != PlaylistStatus.SAVING) {
			// cancel the loader
			if (null != loader && (loader.isRunning() ||
				loader.isPending())) {
				// Only a running or pending loader is marked, so a loader that has finished keeps
				// its final state.
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		// cancel the expander
		if (null != expander && (expander.isRunning() ||
				expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService can pass a null intent when the system restarts the service; it is
		// ignored.
		if (intent == null) {
			return; // bail
		}
		
		final String action = intent.getAction();
		if (Audio623175_PlaylistManager.ACTION_LOAD.equals(action)) {
			// LOADING is stored first, so isLoading reports true for the whole load, including the
			// filename check.
			setStatus(PlaylistStatus.LOADING);
			String audioPlaylistFilename = intent.getStringExtra(FILENAME_EXTRA);
			// A missing extra means one day.
			long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_EXTRA, DEFAULT_MAX_AGE);
			if (null == audioPlaylistFilename ||
					"".equals(audioPlaylistFilename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(audioPlaylistFilename, (String) null);
				return;
			}
			// With the one-day default, a file timestamped 25 hours before now is STALE.
			// createLoadIntent passes 0, so its loads accept any age.
			Playlist playlist = loadPlaylist(audioPlaylistFilename, maxAgeMillisecs);
			// Cancellation wins over a loaded playlist. It reports CANCELLED_LOADING and no LOADED
			// broadcast is sent.
			if (cancelled ||
				(null != loader && loader.isCancelled()) ||
				(null != expander && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(audioPlaylistFilename, (String) null);
				return;
			}
			if (null != playlist) {
				if (null != playlist) {
					// send a broadcast intent that the playlist was loaded
					Intent resultIntent = new Intent();
					resultIntent.setAction(LOADED_ACTION);
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is set before the broadcast, so receivers calling
					// getCurrentPlaylist see the new playlist.
					currentPlaylist = playlist;
					resultIntent.putExtra(FILENAME_EXTRA, audioPlaylistFilename);
					resultIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
					broadcaster.sendBroadcast(resultIntent);
				}
			} else {	// playlist is null
				// NOT_LOADED carries the status name so receivers can tell STALE from NOT_FOUND or
				// ERROR_LOADING; currentPlaylist keeps its previous value.
				Intent resultIntent = new Intent();
				resultIntent.setAction(NOT_LOADED_ACTION);
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status is STALE, NOT_FOUND or ERROR_LOADING.
				String statusValue = status.name();
				resultIntent.putExtra(STATUS_EXTRA, statusValue);
				resultIntent.putExtra(FILENAME_EXTRA, audioPlaylistFilename);
				broadcaster.sendBroadcast(resultIntent);
			}
		} else if (EXPAND_ACTION.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// EXPAND works on the static currentPlaylist, so a LOAD or setCurrentPlaylist must
			// come first.
			final Playlist playlist = currentPlaylist;
			if (null == playlist) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError((String) null, (String) null);
				return;
			}
			final String playlistId = playlist.id;
			
			// get the extras from the intent
			final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
			final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
			final int descsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
			final int tracktypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
			final String savefilename = intent.getStringExtra(FILENAME_EXTRA);
			// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
			final boolean save = (!"".equals(savefilename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, DEFAULT_SAVE));
			
			Playlist result = null;
			// A CANCEL that arrived before this point stops the expand before any resources are
			// read.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError((String) null, playlist.id);
				return;
			} else if (null != playlist) {
				final Resources resources = getResources();
				if (null == resources) {
					result = null;
				} else {
					// The expander gets the current playlist's id and title, and the next lines
					// copy its description, genre, author and artwork.
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (null != expander) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descsResId);
						String[] tracktypes = resources.getStringArray(tracktypesResId);
						
						expander.description = playlist.description;
						expander.genre = playlist.genre;
						expander.author = playlist.author;
						expander.artwork = playlist.artwork;
						
						// expand runs on the worker thread and can be cancelled from the main
						// thread through the expander field; build then produces the playlist.
						result = expander.expand(files, titles, descriptions, tracktypes).build();	
					} else {
						result = null;
					}
				}
			} else {
				result = null;
			}
			// This is checked after expand returns, so a cancel during expansion wins even when a
			// result was built.
			if (null != expander && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError((String) null, playlistId);
				return;
			}
			if (null != result) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the expanded playlist before any broadcast receiver is
				// told.
				AudioService.onPlaylistExpanded(result);
				// send a broadcast intent that the playlist was expanded
				if (null != result) {
					Intent resultIntent = new Intent();
					resultIntent.setAction(EXPANDED_ACTION);
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded result replaces currentPlaylist before receivers are told.
					currentPlaylist = result;
					resultIntent.putExtra(PLAYLIST_ID_EXTRA, result.id);
					broadcaster.sendBroadcast(resultIntent);
				}
				// save it to the given filename
				if (save) {
					// Saving comes after the EXPANDED broadcast, so the status goes from EXPANDED
					// to SAVING and then to SAVED or ERROR_SAVING.
					savePlaylist(result, savefilename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError((String) null, playlistId);
			}
		} else if (Audio623175_PlaylistManager.ACTION_SAVE.equals(action)) {
			// SAVE writes the static currentPlaylist, so with no current playlist the outcome is
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			final Playlist playlist = currentPlaylist;
			String audioPlaylistFilename = intent.getStringExtra(FILENAME_EXTRA);
			savePlaylist(playlist, audioPlaylistFilename);
		} else if (Audio623175_PlaylistManager.ACTION_CANCEL.equals(action)) {
			// handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL must act here on the main thread: onHandleIntent runs queued intents one at a
		// time, so it would only see CANCEL after the running load or expand had finished.
		if (null != intent &&
			ACTION_CANCEL.equals(intent.getAction())) {
			// The flag is never cleared; it stays true until stopSelf ends this instance.
			cancelled = true;
			if (null != loader) {
				// cancel the loader
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (null != expander) {
				// cancel the expander
				expander.cancel();
			}
			// stop the service
			stopSelf();
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * One day, 86,400,000 ms.
	 */
	private static final long DEFAULT_MAX_AGE = DateUtils.DAY_IN_MILLIS;

	/**
	 * Sent with the filename and playlist id once currentPlaylist holds the loaded playlist.
	 */
	private static final String LOADED_ACTION = 
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	/**
	 * Sent with the status and filename when LOAD ends without a playlist and without a cancel.
	 */
	private static final String NOT_LOADED_ACTION =
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String PLAYLIST_ID_EXTRA = 
		"com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String FILES_RES_ID_EXTRA =
		"com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA =
		"com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA =
		"com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA =
		"com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String SAVE_AFTER_EXPANDING_EXTRA_KEY = 
		"com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String SAVE_AFTER_EXPANDING_EXTRA = SAVE_AFTER_EXPANDING_EXTRA_KEY;
	/**
	 * Without the extra, an EXPAND never saves.
	 */
	private static final boolean DEFAULT_SAVE = false;
	
	/**
	 * Carries only the playlist id; receivers get the playlist itself from getCurrentPlaylist.
	 */
	private static final String EXPANDED_ACTION = 
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Acted on in onStartCommand. The same intent still reaches onHandleIntent later, where
	 * nothing is done for it.
	 */
	private static final String ACTION_CANCEL =
		ACTION_PREFIX + "action.CANCEL";
}
