/*
 * Playback is driven by MediaPlayer callbacks on the main thread; the state fields are volatile,
 * and the getters read them. A track moves from Stopped to Preparing to Playing, with Paused
 * between. Every change is copied into the playlist and broadcast. A PLAY for a playlist other
 * than the current one waits for a playlist manager to load it. The load reaches the service
 * through the static onPlaylistLoaded and the static instance. Once stopped and unbound, the
 * service stops itself.
 */
package com.quarero.Tembang.Lawas.Malaysia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the screens' playlists with a MediaPlayer. The screens bind to it and start it with the
 * PLAY, PAUSE, STOP, NEXT and PREVIOUS actions; it tells them of every change through local
 * broadcasts, and shows a notification while it plays that reopens the playlist's screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
	/**
	 * The names are broadcast as EXTRA_STATE text, so renaming a constant changes what receivers
	 * see.
	 */
	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	private static final String PREFIX = "com.quarero.Tembang.Lawas.Malaysia.";
	static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	static final String EXTRA_STATE = PREFIX + "extra.STATE";
	static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
	static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	/**
	 * The manager's own broadcast prefix; playAfterLoad appends broadcast.PLAYLIST_NOT_LOADED and
	 * broadcast.ERROR to it.
	 */
	static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
	static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
	/**
	 * A PendingIntent that playAfterLoad sends to make the manager load the playlist.
	 */
	static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	private static final String CHANNEL_ID = "audio_playback";
	private static final int NOTIFICATION_ID = 1;
	/** The cache file that the screens make AudioCacheService's current one. */
	private static final String CACHE_FILE = "audio_cache.dat";

	/**
	 * Lets onPlaylistLoaded be called from any thread while still changing service state on the
	 * main thread.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	/** The running service, which a playlist manager's load or expansion may complete a pending play on. */
	private static volatile AudioService instance;
	/** The playlist that a manager loaded or expanded last. */
	private static volatile Playlist loadedPlaylist;

	/** Where the next prepared track starts, in milliseconds; used once. */
	public int startPosition;

	private volatile Playlist playlist;
	private volatile PlaybackState state = PlaybackState.Stopped;
	private volatile AudioItem currentItem;
	private volatile String nowPlayingText = "";
	/**
	 * True only from onPrepared until the next releasePlayer; seeks, duration and position depend
	 * on it.
	 */
	private volatile boolean prepared;
	/**
	 * True when the source is a remote uri with no cached copy.
	 */
	private volatile boolean streaming;
	private MediaPlayer player;
	/**
	 * Whether a pending play starts when its playlist arrives. playAfterLoad sets it, and
	 * setAutoStart can change it.
	 */
	private boolean autoStart;
	/**
	 * Lets stop, onUnbind and onStartCommand decide whether the service may end.
	 */
	private boolean bound;
	/**
	 * Whether startForeground has been called since the last stop; while it has, notifications are
	 * only updated.
	 */
	private boolean foreground;
	/** A play of track pendingIndex of playlist pendingPlaylistId that waits for its manager's load. */
	private String pendingPlaylistId;
	/**
	 * Meaningful only while pendingPlaylistId is not null.
	 */
	private int pendingIndex;
	/**
	 * Hears the manager's failure broadcasts for the pending play. It is registered in
	 * playAfterLoad and removed by forgetPendingPlay.
	 */
	private BroadcastReceiver pendingLoadReceiver;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	@Override
	public void onDestroy() {
		// Cleared only while it still points here, so a newer instance is not lost.
		if (instance == this) {
			instance = null;
		}
		// The pending receiver is unregistered so that LocalBroadcastManager no longer holds it.
		forgetPendingPlay();
		releasePlayer();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		bound = true;
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public void onRebind(Intent intent) {
		bound = true;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		bound = false;
		if (state == PlaybackState.Stopped) {
			stopSelf();
		}
		// Returning true makes the system call onRebind on later binds, which sets bound again.
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			// A playlist id that differs from the current playlist's, or any id while no playlist
			// is set, takes the load path; without an id, the track is played from the current
			// playlist.
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				playAfterLoad(playlistId, index, intent);
			} else {
				play(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			// When advance returns false, nothing changes.
			if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
				changeTrack();
			}
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null && playlist.size() > 0) {
				playlist.previous();
				changeTrack();
			}
		} else if (state == PlaybackState.Stopped && !bound) {
			stopSelf(startId);
		}
		// START_NOT_STICKY: if the process is killed, the service is not restarted with a null
		// intent.
		return START_NOT_STICKY;
	}

	/** Plays track index of the current playlist (-1: its current track), or resumes it when paused there. */
	private void play(int index) {
		Playlist list = playlist;
		if (list == null || list.size() == 0) {
			sendError(getString(R.string.error_no_playlist));
			return;
		}
		if (!list.isValidIndex(index)) {
			// Example: index -1 with a valid current index of 3 plays track 3; with no valid
			// current index it plays track 0.
			index = list.isValidIndex(list.getCurrentIndex()) ? list.getCurrentIndex() : 0;
		}
		// Resumes only when the paused player was prepared for the same track at that index;
		// otherwise the track is prepared again.
		if (state == PlaybackState.Paused && prepared && list.isCurrentIndex(index)
				&& AudioItem.areSame(list.getCurrentItem(), currentItem)) {
			player.start();
			setState(PlaybackState.Playing);
			return;
		}
		// The track-changed broadcast goes out only when the index actually moves.
		if (!list.isCurrentIndex(index)) {
			list.setCurrentIndex(index);
			broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
		}
		prepareCurrentTrack();
	}

	private void changeTrack() {
		broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex()));
		prepareCurrentTrack();
	}

	private void prepareCurrentTrack() {
		// Releasing first also clears prepared, so the getters report no stale duration or
		// position while preparing.
		releasePlayer();
		AudioItem item = playlist.getCurrentItem();
		currentItem = item;
		streaming = false;
		// Falls back to the uri when the item has no title.
		setNowPlayingText(item.title != null ? item.title : item.uri);
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		try {
			if (item.isAsset()) {
				AssetFileDescriptor afd = getAssets().openFd(item.assetPath(playlist.folder));
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				// MediaPlayer has taken the descriptor once setDataSource returns, so it is closed
				// here.
				afd.close();
			} else {
				String cached = cachedPath(item);
				// A cached copy is played as a local file, so only an uncached remote item counts
				// as streaming.
				streaming = cached == null && item.isRemote();
				player.setDataSource(cached != null ? cached : item.uri);
			}
		} catch (IOException | RuntimeException e) {
			// A source failure stops playback and broadcasts the message; playback does not move
			// on to the next track.
			fail(e);
			return;
		}
		// prepareAsync returns at once; onPrepared or onError comes later.
		setState(PlaybackState.Preparing);
		showNotification();
		player.prepareAsync();
	}

	/** The downloaded copy of a remote file, when the cache has it. */
	static String cachedPath(AudioItem item) {
		AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILE);
		// Only URL items are looked up, and only when the map marks the uri downloaded and the
		// file still exists; otherwise the network uri is used.
		if (map != null && item.isCacheable() && map.isCached(item.uri) && new File(map.getPath(item.uri)).exists()) {
			return map.getPath(item.uri);
		}
		return null;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		// startPosition applies to this one preparation and is zeroed whatever its value.
		if (startPosition > 0) {
			mp.seekTo(startPosition);
		}
		startPosition = 0;
		mp.start();
		setState(PlaybackState.Playing);
		showNotification();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Playlist list = playlist;
		// advance with TRACK_ENDED decides whether playback goes on; false stops it.
		if (list != null && list.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
			changeTrack();
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail(new IOException("Media player error " + what + "/" + extra));
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		// getPosition gives -1 if the player is no longer prepared.
		broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getPosition()));
	}

	private void fail(Exception e) {
		stop();
		// Stopping first sends the Stopped broadcast before the error. An exception with no
		// message sends its toString.
		sendError(e.getMessage() != null ? e.getMessage() : e.toString());
	}

	private void sendError(String message) {
		broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	private void pause() {
		// Ignored in any other state, including Preparing.
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
			showNotification();
		}
	}

	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
		// Removes the notification along with foreground status; the next showNotification starts
		// foreground again.
		stopForeground(true);
		foreground = false;
		// A bound screen keeps the service alive, and onUnbind stops it later if it is still
		// Stopped.
		if (!bound) {
			stopSelf();
		}
	}

	private void releasePlayer() {
		prepared = false;
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		Playlist list = playlist;
		if (list != null) {
			list.playbackState = newState;
		}
		broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, 0));
	}

	private void setNowPlayingText(String text) {
		// A null text becomes "", so getNowPlayingText never returns null.
		nowPlayingText = text != null ? text : "";
		broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
	}

	private void broadcast(Intent intent) {
		// Every intent carries CATEGORY_DEFAULT, so a receiver's filter must list that category to
		// match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/** The foreground notification; a tap reopens the playlist's screen without a new start of playback. */
	private void showNotification() {
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		}
		// The icon follows the state: the pause icon while Paused, the play icon otherwise.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
				.setContentTitle(nowPlayingText)
				.setContentText(playlist.title != null ? playlist.title : getString(R.string.app_name))
				.setOngoing(true);
		if (playlist.ownerClassName != null) {
			// NEW_TASK is required to start an activity from a service context; SINGLE_TOP reuses
			// the screen when it is already on top.
			Intent open = new Intent().setClassName(this, playlist.ownerClassName).putExtra("fromNotification", true)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// With request code 0 and FLAG_UPDATE_CURRENT, every notification shares one
			// PendingIntent whose extras the latest call replaces.
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		Notification notification = builder.build();
		// startForeground runs once per play; later changes go through notify with the same id.
		if (foreground) {
			manager.notify(NOTIFICATION_ID, notification);
		} else {
			startForeground(NOTIFICATION_ID, notification);
			foreground = true;
		}
	}

	/**
	 * Plays track index of another playlist once its manager has loaded it: the load intent that
	 * came with the PLAY is sent, and onPlaylistLoaded completes the play.
	 */
	private void playAfterLoad(String playlistId, int index, Intent intent) {
		// Any earlier pending play is dropped first, so only the latest PLAY waits.
		forgetPendingPlay();
		Playlist loaded = loadedPlaylist;
		// The manager's latest playlist already has this id, so it is used at once and no load is
		// sent.
		if (loaded != null && playlistId.equals(loaded.id)) {
			setPlaylist(loaded);
			play(index);
			return;
		}
		pendingPlaylistId = playlistId;
		pendingIndex = index;
		// The wait ends in playback unless setAutoStart turns it off first.
		autoStart = true;
		String title = intent.getStringExtra(EXTRA_TITLE);
		if (title != null) {
			// Broadcast as the now-playing text while the load is pending.
			setNowPlayingText(title);
		}
		String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
		if (managerPrefix != null) {
			pendingLoadReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent failure) {
					// Any failure broadcast from that manager ends the wait and reports no
					// playlist.
					forgetPendingPlay();
					sendError(getString(R.string.error_no_playlist));
				}
			};
			IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(managerPrefix + "broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			LocalBroadcastManager.getInstance(this).registerReceiver(pendingLoadReceiver, filter);
		}
		PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		try {
			// Without a load intent, the play waits until a manager loads or expands a playlist
			// with the same id.
			if (load != null) {
				load.send();
			}
		} catch (PendingIntent.CanceledException e) {
			// A cancelled PendingIntent means no load will come, so the wait ends with an error.
			forgetPendingPlay();
			sendError(getString(R.string.error_no_playlist));
		}
	}

	private void forgetPendingPlay() {
		pendingPlaylistId = null;
		if (pendingLoadReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(pendingLoadReceiver);
			pendingLoadReceiver = null;
		}
	}

	/** A playlist manager loaded a playlist: a play that waits for it goes on. */
	public static void onPlaylistLoaded(final Playlist loaded) {
		// Stored before the post, so a later PLAY for this id finds it in playAfterLoad even when
		// nothing was waiting.
		loadedPlaylist = loaded;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				if (service != null && loaded != null && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
					// The index and autoStart are read before the wait is cleared.
					int index = service.pendingIndex;
					boolean start = service.autoStart;
					service.forgetPendingPlay();
					service.setPlaylist(loaded);
					// With autoStart off, the playlist is only installed and playback waits for a
					// PLAY.
					if (start) {
						service.play(index);
					}
				}
			}
		});
	}

	/** A playlist manager expanded a playlist: like a loaded one, it is the latest copy, and a play that waits for it goes on. */
	public static void onPlaylistExpanded(Playlist expanded) {
		onPlaylistLoaded(expanded);
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playlist != null) {
			// The new playlist takes the service's current state, so the two agree.
			playlist.playbackState = state;
		}
	}

	public void setAutoStart(boolean on) {
		autoStart = on;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean isPrepared() {
		// Preparing and Stopped give false, so the duration and position then read -1 and seekTo
		// does nothing.
		return prepared && (state == PlaybackState.Playing || state == PlaybackState.Paused);
	}

	/** The current track comes from the network. */
	public boolean isStreaming() {
		// Set afresh for each prepared track and ignored once Stopped.
		return streaming && state != PlaybackState.Stopped;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	public int getPosition() {
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int positionMs) {
		if (isPrepared()) {
			player.seekTo(positionMs);
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		Playlist list = playlist;
		// OFF and SEQUENTIAL are reported when no playlist is set, and setRepeatMode then does
		// nothing.
		return list != null ? list.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		Playlist list = playlist;
		if (list != null) {
			list.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		Playlist list = playlist;
		return list != null ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}
}
