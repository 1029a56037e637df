/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, one request at a
 * time, and reports each outcome through local broadcasts. onHandleIntent picks the path by
 * action: LOAD reads a file through a PlaylistLoader and checks its age, EXPAND builds a new
 * playlist from four string-array resources plus the current playlist's metadata, and SAVE writes
 * the current playlist. The result is kept in the static currentPlaylist, which outlives any one
 * service instance, and every status change is also stored in shared preferences so the static
 * status queries can read it from any context. CANCEL is handled in onStartCommand on the main
 * thread, where it flags and cancels the running loader or expander while the worker may still be
 * busy.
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

public class Audio496652_PlaylistManager extends IntentService
{

	/**
	 * The name is passed to IntentService, which uses it for its worker thread.
	 */
	public Audio496652_PlaylistManager()
	{
		super ("Audio496652_PlaylistManager");
	}

	private static final String PREFIX =
		"com.quarero.Tembang.Lawas.Malaysia.Audio496652.PlaylistManager.";

	/**
	 * The preferences file shared by saveStatus and getSavedStatus, so a status written by the
	 * service can be read by the static queries.
	 */
	private static final String PREFS_NAME =
		"com.quarero.Tembang.Lawas.Malaysia.Audio496652.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	public static final String PARAM_FILENAME =
		"com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.FILENAME";
	/**
	 * Private, and set only by createLoadIntent (to 0), so other callers cannot send a custom age
	 * and get the one-day default.
	 */
	private static final String PARAM_MAX_AGE_MILLISECS =
		"com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String PARAM_PLAYLIST_ID =
		"com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.PLAYLIST_ID";
	public static final String PARAM_STATUS =
		"com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.STATUS";

	public static final String PARAM_FILES_RES_ID =
		"com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.FILES_RES_ID";
	public static final String PARAM_TITLES_RES_ID =
		"com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.TITLES_RES_ID";
	public static final String PARAM_DESCRIPTIONS_RES_ID =
		"com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String PARAM_TRACK_TYPES_RES_ID =
		"com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String PARAM_SAVE_AFTER_EXPANDING =
		"com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String ACTION_LOAD =
		"com.quarero.Tembang.Lawas.Malaysia.Audio496652.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
		"com.quarero.Tembang.Lawas.Malaysia.Audio496652.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
		"com.quarero.Tembang.Lawas.Malaysia.Audio496652.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
		"com.quarero.Tembang.Lawas.Malaysia.Audio496652.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED =
		"com.quarero.Tembang.Lawas.Malaysia.Audio496652.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED =
		"com.quarero.Tembang.Lawas.Malaysia.Audio496652.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.quarero.Tembang.Lawas.Malaysia.Audio496652.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.quarero.Tembang.Lawas.Malaysia.Audio496652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR =
		"com.quarero.Tembang.Lawas.Malaysia.Audio496652.PlaylistManager.broadcast.ERROR";

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; still within int range before widening to
	 * long.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

	/**
	 * Static so that EXPAND and SAVE requests, and other classes through getCurrentPlaylist, see
	 * the playlist produced by an earlier request.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read and
	 * cancel it on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Holds the last status set; broadcastError and the not-loaded broadcast copy its name into
	 * the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Set only by a CANCEL request in onStartCommand; LOAD checks it after loading and EXPAND
	 * before expanding.
	 */
	private volatile boolean cancelled;


	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file with any timestamp
	 * is accepted.
	 */
	static Intent createLoadIntent (
		final Context context, final String filename
	)
	{
		final Intent intent = new Intent (ACTION_LOAD, null, context,
			Audio496652_PlaylistManager.class);
		intent.putExtra (PARAM_FILENAME, filename);
		intent.putExtra (PARAM_MAX_AGE_MILLISECS, 0L);
		return (intent);
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, or the loader failed or was
	 * cancelled. Only a cancel leaves the status unchanged.
	 */
	private Playlist loadPlaylist (
		final String fileName, final long maxAge
	)
	{
		Playlist playlist = null;
		// Stored in the field rather than a local so that a CANCEL or onDestroy on the main thread
		// can reach this loader.
		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null)
		{
			try
			{
				// The clock is read before load, so the age is measured from the start of the
				// read.
				final long now = System.currentTimeMillis();
				playlistLoader.load (this, fileName);
				if (!playlistLoader.isCancelled() &&
					!playlistLoader.hasFailed())
				{
					// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now,
					// age exceeds maxAge and the result is STALE; a timestamp later than now gives
					// a negative age and is STALE too.
					final long age = now - playlistLoader.timestamp;
					if (maxAge > 0 && ((age < 0) || (age > maxAge)))
					{
						setStatus (PlaylistStatus.STALE);
					}
					else
					{
						playlist = playlistLoader.getPlaylist (this);
						setStatus (PlaylistStatus.FRESH);
						// AudioService is told about the playlist here, before onHandleIntent
						// sends the LOADED broadcast.
						AudioService.onPlaylistLoaded (playlist);
					}
				}
				else if (playlistLoader.hasFailed())
				{
					setStatus (PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (final FileNotFoundException notFound)
			{
				setStatus (PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException ex)
			{
				ex.printStackTrace();
				setStatus (PlaylistStatus.ERROR_LOADING);
			}
		}

		return (playlist);
	}

	/**
	 * Falls back to UNKNOWN when no status was stored; valueOf throws IllegalArgumentException if
	 * the stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus getSavedStatus (final ContextWrapper context)
	{
		final String defaultStatus = PlaylistStatus.UNKNOWN.name();
		String loadedName;
		final SharedPreferences prefs =
			context.getSharedPreferences (PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains (PREF_STATUS))
			loadedName = prefs.getString (PREF_STATUS, defaultStatus);
		else
			loadedName = defaultStatus;
		return PlaylistStatus.valueOf (loadedName);
	}

	public static String getPrefix()
	{
		return (PREFIX);
	}

	static void setCurrentPlaylist (final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename fails without writing anything, and the error
	 * broadcast carries the filename as given, possibly null.
	 */
	private void savePlaylist (
		final Playlist playlist, final String filename
	)
	{
		if (playlist == null || filename == null ||
			"".equals (filename))
		{
			setStatus (PlaylistStatus.ERROR_SAVING);
			broadcastError (filename, null);
		}
		else
		{
			// While the status is SAVING, onDestroy leaves the loader alone, so a write that has
			// started is allowed to finish.
			setStatus (PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader (playlist);
			try
			{
				if (playlistLoader != null)
				{
					playlistLoader.save (this, filename);
					setStatus (PlaylistStatus.SAVED);
					broadcastPlaylistSaved (filename);
				}
			}
			catch (final IOException ex)
			{
				ex.printStackTrace();
				setStatus (PlaylistStatus.ERROR_SAVING);
				broadcastError (filename, null);
			}
		}
	}

	/**
	 * Each change goes to both the field and preferences; commit writes synchronously, so a status
	 * query right after sees the new value.
	 */
	private void setStatus (final PlaylistStatus status)
	{
		this.status = status;
		saveStatus (PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved (final String filename)
	{
		final Intent intent = new Intent ();
		intent.setAction (BROADCAST_PLAYLIST_SAVED);
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra (PARAM_FILENAME, filename);
		broadcastManager.sendBroadcast (intent);
	}

	private void saveStatus (
		final String key, final PlaylistStatus status
	)
	{
		final SharedPreferences prefs =
			getSharedPreferences (PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString (key, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError (
		final String filename, final String id
	)
	{
		final Intent intent = new Intent ();
		intent.setAction (BROADCAST_ERROR);
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		// Receivers tell the kind of failure apart by this status name, since every error shares
		// one action.
		intent.putExtra (PARAM_STATUS, status.name());
		if (filename != null)
			intent.putExtra (PARAM_FILENAME, filename);
		if (id != null)
			intent.putExtra (PARAM_PLAYLIST_ID, id);

		broadcastManager.sendBroadcast (intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * A utility method that returns true if a playlist is expanding.
	 * @param context	the context used to read the saved status
	 * @return true if any playlist is expanding (in any context)
	 */
	static boolean isExpanding (final ContextWrapper context)
	{
		// These queries read the stored status, so they report the last state written even when no
		// service instance is running.
		return getSavedStatus (context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * A utility method that returns true if a playlist is loading.
	 * @param context	the context used to read the saved status
	 * @return true if any playlist is loading or expanding (in any context)
	 */
	static boolean isLoading (final ContextWrapper context)
	{
		final PlaylistStatus status = getSavedStatus (context);
		return (status == PlaylistStatus.LOADING) ||
					(status == PlaylistStatus.EXPANDING);
	}

	/**
	 *  A utility method that returns true if a playlist is saving or expanding.
	 * @param context	the context used to read the saved status
	 * @return true if any playlist is saving or expanding (in any context)
	 */
	static boolean isSavingOrExpanding (final ContextWrapper context)
	{
		final PlaylistStatus status = getSavedStatus (context);
		return (status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast method uses this manager, so broadcasts work only after onCreate has
		// run.
		broadcastManager = LocalBroadcastManager.getInstance (this);
	}

	@Override
	public void onDestroy()
	{
		// Don't cancel saving!
		//noinspection StatementWithEmptyBody
		if ((status == PlaylistStatus.SAVING) ||
			playlistLoader == null)
		{	}
		else
		{
			// The loader is cancelled by setting its state directly; the expander has its own
			// cancel method.
			if (playlistLoader.isPending() || playlistLoader.isRunning())
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((playlistExpander != null) &&
			(playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent (final Intent intent)
	{
		// The intent may be null, for example on a restart, and is then ignored.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals (action))
			{
				// LOADING is stored before the filename is checked, so isLoading reports true for
				// the whole request.
				setStatus (PlaylistStatus.LOADING);
				final String filename =
					intent.getStringExtra (PARAM_FILENAME);
				// The one-day default applies only to intents built without createLoadIntent,
				// which always sets 0.
				final long maxAgeMilliSecs =
					intent.getLongExtra (PARAM_MAX_AGE_MILLISECS,
										DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals (filename))
				{
					setStatus (PlaylistStatus.ERROR_LOADING);
					broadcastError (filename, null);
				}
				else
				{
					final Playlist playlist =
						loadPlaylist (filename, maxAgeMilliSecs);
					// Cancellation is checked first, so a playlist that finished loading before
					// the cancel arrived is discarded and reported as CANCELLED_LOADING.
					if (cancelled ||
						(playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus (PlaylistStatus.CANCELLED_LOADING);
						broadcastError (filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction (BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory (Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast so receivers can already
							// read it through getCurrentPlaylist.
							Audio496652_PlaylistManager.currentPlaylist = playlist;
							loadedIntent.putExtra (PARAM_FILENAME, filename);
							loadedIntent.putExtra (PARAM_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast (loadedIntent);
						}
					}
					else
					{
						// The status extra may be STALE, NOT_FOUND or ERROR_LOADING.
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction (BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory (Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra (PARAM_STATUS, status.name());
						notLoadedIntent.putExtra (PARAM_FILENAME, filename);
						broadcastManager.sendBroadcast (notLoadedIntent);
					}
				}
			}

			else if (ACTION_EXPAND.equals (action))
			{
				setStatus (PlaylistStatus.EXPANDING);
				final Playlist toExpand = Audio496652_PlaylistManager.currentPlaylist;
				if (toExpand != null)
				{
					final String sourceId = toExpand.id;
					// A missing resource id defaults to 0, which names no resource, so
					// getStringArray throws Resources.NotFoundException.
					final int filesId =
						intent.getIntExtra (PARAM_FILES_RES_ID, 0);
					final int titlesId =
						intent.getIntExtra (PARAM_TITLES_RES_ID, 0);
					final int descriptionsId =
						intent.getIntExtra (PARAM_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId =
						intent.getIntExtra (PARAM_TRACK_TYPES_RES_ID, 0);
					final String filename =
						intent.getStringExtra (PARAM_FILENAME);
					// A null filename passes this test, since "".equals(null) is false, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean save =
						!"".equals (filename) &&
						intent.getBooleanExtra (PARAM_SAVE_AFTER_EXPANDING,
												false);

					Playlist expanded = null;

					// A cancel that arrived before the work starts ends the request early, without
					// building an expander.
					if (cancelled)
					{
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError (null, toExpand.id);
						return;
					}
					else
					{
						if (toExpand != null)
						{
							final Resources resources = getResources();
							if (resources != null)
							{
								// The expander starts from the source id and title, then takes
								// genre, author, description and artwork from the source before
								// expand and build produce a new playlist.
								playlistExpander =
									new Playlist.PlaylistExpander (toExpand.id, toExpand.title);
								if (playlistExpander != null)
								{
									final String[] files =
										resources.getStringArray (filesId);
									final String[] titles =
										resources.getStringArray (titlesId);
									final String[] descriptions =
										resources.getStringArray (descriptionsId);
									final String[] trackTypes =
										resources.getStringArray (trackTypesId);
									playlistExpander.genre = toExpand.genre;
									playlistExpander.author = toExpand.author;
									playlistExpander.description = toExpand.description;
									playlistExpander.artwork = toExpand.artwork;
									expanded =
										playlistExpander
											.expand (files, titles,
													descriptions, trackTypes)
											.build();
								}
							}
						}
					}

					// A cancel during expansion takes precedence over any result already built.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError (null, sourceId);
					}
					else if (expanded != null)
					{
						setStatus (PlaylistStatus.EXPANDED);

						// AudioService is notified before currentPlaylist is replaced and the
						// EXPANDED broadcast is sent.
						AudioService.onPlaylistExpanded (expanded);

						if (expanded != null)
						{
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction (BROADCAST_PLAYLIST_EXPANDED);
							loadedIntent.addCategory (Intent.CATEGORY_DEFAULT);
							// Replacing currentPlaylist here means a later SAVE request writes the
							// expanded playlist.
							Audio496652_PlaylistManager.currentPlaylist = expanded;
							loadedIntent.putExtra (PARAM_PLAYLIST_ID,
													expanded.id);
							broadcastManager.sendBroadcast (loadedIntent);
						}

						// Saving runs after the EXPANDED broadcast, so the status moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (save)
							savePlaylist (expanded, filename);
					}
					else
					{
						setStatus (PlaylistStatus.ERROR_EXPANDING);
						broadcastError (null, sourceId);
					}
				}
				else
				{
					// With no current playlist, the error broadcast carries neither a filename nor
					// an id.
					setStatus (PlaylistStatus.ERROR_EXPANDING);
					broadcastError (null, null);
				}
			}

			else if (ACTION_SAVE.equals (action))
			{
				// Set before reading the playlist; savePlaylist sets SAVING again or replaces it
				// with ERROR_SAVING.
				setStatus (PlaylistStatus.SAVING);
				final Playlist toSave = Audio496652_PlaylistManager.currentPlaylist;
				final String filename =
					intent.getStringExtra (PARAM_FILENAME);
				savePlaylist (toSave, filename);
			}

			else if (ACTION_CANCEL.equals (action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread for each start, before the intent is queued, so a CANCEL takes
	 * effect while the worker is still busy; the CANCEL intent is still passed to super, which
	 * queues it, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand (
		final Intent intent, final int flags, final int startId
	)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals (action))
			{
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand (intent, flags, startId);
	}
}
