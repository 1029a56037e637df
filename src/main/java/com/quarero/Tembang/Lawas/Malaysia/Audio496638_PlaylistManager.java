/*
 * Runs playlist work on an IntentService worker thread, handling one queued intent at a time. It
 * loads a playlist file, expands the current playlist from string-array resources, or saves it,
 * and reports each outcome as a LocalBroadcastManager broadcast. Each status change is kept in a
 * volatile field and in a private SharedPreferences entry, so other components can query progress
 * through readStatus and the is... helpers. A successful load or expand sets the static
 * currentPlaylist, which expand and save then read, so one of those or setCurrentPlaylist must
 * come first. Cancel intents are acted on in onStartCommand on the main thread, which flags the
 * running loader or expander through the shared volatile fields.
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

public class Audio496638_PlaylistManager extends IntentService {

	private static final String ACTION_LOAD =	"com.quarero.Tembang.Lawas.Malaysia.Audio496638.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =	"com.quarero.Tembang.Lawas.Malaysia.Audio496638.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =	"com.quarero.Tembang.Lawas.Malaysia.Audio496638.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =	"com.quarero.Tembang.Lawas.Malaysia.Audio496638.PlaylistManager.action.CANCEL";

	/**
	 * Broadcast and action names begin with this prefix, so a receiver can match on it. Extras use
	 * EXTRA_PREFIX instead, so this prefix does not match extra keys.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	private static final String ACTION_PREFIX =	"com.quarero.Tembang.Lawas.Malaysia.Audio496638.PlaylistManager.";
	//extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_PREFIX =	"com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.";

	private static final String BROADCAST_PLAYLIST_LOADED =	ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =	ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =	ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =	ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	//the broadcast is of an error (distinguish using status value)
	private static final String BROADCAST_ERROR =	ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_MAX_AGE_MILLISECS =	EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =	EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILENAME =			EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID =			EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID =		EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =		EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =	EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =	EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS =	EXTRA_PREFIX + "extra.STATUS";

	/**
	 * The preferences file name is ACTION_PREFIX with its trailing dot removed, so
	 * "...PlaylistManager." becomes "...PlaylistManager".
	 */
	private static final String PREFS_PLAYLIST_MANAGER =	ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private static final String PREF_STATUS =	"STATUS";
	private LocalBroadcastManager broadcastManager;

	/**
	 * Written by a cancel intent on the main thread and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the stored status. Broadcasts send this field's name, so it must be set
	 * before each broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single service instance. Set after a successful load or expand, and
	 * read by the expand and save actions.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio496638_PlaylistManager.currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when nothing is stored yet. Otherwise valueOf parses the stored name, and it
	 * throws IllegalArgumentException for a name that is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = context.getSharedPreferences(PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public Audio496638_PlaylistManager() {
		super("Audio496638_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		//a running save is left alone; a running load is cancelled
		if (status != PlaylistStatus.SAVING) {
			if (storage != null && (storage.isPending() || storage.isRunning())) {
				storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		// The expander is cancelled whatever the status, unlike the loader, which is spared during
		// a save.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Creates an intent that loads the given playlist file whatever its age.
	 * @param filename the playlist filename.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Explicit intent aimed at this service. A max age of 0 makes loadPlaylist accept the file
		// however old it is.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio496638_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Reads the file only if its stored timestamp is within maxAgeMillis. Zero or less accepts any
	 * age. With a limit set, a negative age (timestamp later than now) counts as STALE. For
	 * example, with a limit of 86,400,000 a file 90,000,000 ms old is STALE. Returns null when the
	 * file is stale, missing, cancelled, failed or unreadable. A cancelled open leaves the status at
	 * LOADING; a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		storage = new Playlist.PlaylistLoader();
		if (storage == null) {
			return null;
		}
		try {
			// The time is taken before reading, so the time spent reading the file does not add to
			// its measured age.
			final long now = System.currentTimeMillis();
			storage.load(this, filename);
			if (!storage.isCancelled() && !storage.hasFailed()) {
				final long age = now - storage.timestamp;
				if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
					playlist = storage.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					//prime the AudioService with the playlist
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} else if (storage.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// An empty or null filename, or a null playlist, skips straight to the ERROR_SAVING path
		// below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage == null) {
				return;
			}
			try {
				storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// The early return keeps a successful save off the error path. An IOException
				// falls through to it.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent can be delivered when the system restarts the service, so it is ignored
		// here.
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		Playlist playlist = null;

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is absent the default is 86,400,000 ms (24 h). createLoadIntent
			// always passes 0, so this default applies only to intents built elsewhere.
			final long maxAgeMillis =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

			// An empty name fails before any loader is created, so storage may still refer to an
			// earlier operation.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			playlist = loadPlaylist(filename, maxAgeMillis);

			// Any cancellation wins over a loaded result, so a playlist read just before a cancel
			// is never published.
			boolean cancelLoad =
					cancelled || (storage != null && storage.isCancelled());
			// The expander field can hold one left over from an earlier expand in this instance.
			// If it was cancelled, this load is also reported as cancelled.
			if (expander != null && expander.isCancelled()) {
				cancelLoad = true;
			}

			if (cancelLoad) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist == null) {
				Intent loadIntent = new Intent();
				loadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
				loadIntent.putExtra(EXTRA_STATUS, status.name());
				loadIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(loadIntent);
			} else {
				Intent loadIntent = new Intent();
				loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
				//keep a reference to the playlist so others can get it through getCurrentPlaylist()
				currentPlaylist = playlist;
				loadIntent.putExtra(EXTRA_FILENAME, filename);
				loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(loadIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// The local copy shadows the static field, so this branch works on one playlist even
			// if setCurrentPlaylist runs meanwhile.
			final Playlist currentPlaylist = Audio496638_PlaylistManager.currentPlaylist;
			if (currentPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistID = currentPlaylist.id;
			// An absent extra gives id 0, which getStringArray below rejects with
			// Resources.NotFoundException.
			final int filesResID =
					intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResID =
					intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResID =
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResID =
					intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String saveFilename =
					intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename disables saving. A null filename passes this test, but
			// savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding =
					!"".equals(saveFilename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			// Checks for a cancel that arrived before the expansion started.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylist.id);
				return;
			} else {
				final Resources resources = getResources();
				if (resources != null) {
					expander =
							new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
					if (expander != null) {
						final String[] files = resources.getStringArray(filesResID);
						final String[] titles = resources.getStringArray(titlesResID);
						final String[] descriptions = resources.getStringArray(descriptionsResID);
						final String[] trackTypes = resources.getStringArray(trackTypesResID);
						final Playlist.PlaylistExpander playlistExpander = expander;
						playlistExpander.description = currentPlaylist.description;
						playlistExpander.genre = currentPlaylist.genre;
						playlistExpander.author = currentPlaylist.author;
						playlistExpander.artwork =
								currentPlaylist.artwork;
						playlist = playlistExpander.expand(files, titles, descriptions, trackTypes)
								.build();
					}
				}
			}

			// A cancel during expansion overrides any playlist the expander produced, and the
			// result is discarded.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistID);
			} else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				//tell the AudioService about the expansion right away
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					Intent loadIntent = new Intent();
					loadIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
					//keep a reference to the expanded playlist so others can get it
					Audio496638_PlaylistManager.currentPlaylist = playlist;
					loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(loadIntent);
				}

				// The save runs only after the EXPANDED broadcast, so the status then moves on to
				// SAVING and then SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(playlist, saveFilename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistID);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// The save uses the static currentPlaylist. If nothing was loaded or expanded yet, it
			// is null and savePlaylist reports ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			playlist = currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			//cancelling is handled in onStartCommand
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent saveIntent = new Intent();
		saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
		saveIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(saveIntent);
	}

	/**
	 * The status extra is read from the field at send time, so callers call setStatus before this
	 * method. The filename and playlist ID extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches a running load
		// or expansion at once. The cancel intent is still passed to super and queued, and
		// onHandleIntent does nothing with it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Updates the volatile field and the shared preference together, so broadcasts and readStatus
	 * report the same value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		writeStatus(PREF_STATUS, status);
	}

	private void writeStatus(String key, PlaylistStatus status) {
		final SharedPreferences settings =
				getSharedPreferences(PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor settingsEditor = settings.edit();
			if (settingsEditor != null) {
				settingsEditor.putString(key, status.name());
				// commit writes synchronously on the calling thread, so the stored status is in
				// place before the broadcast that follows it is sent.
				settingsEditor.commit();
			}
		}
	}

}
