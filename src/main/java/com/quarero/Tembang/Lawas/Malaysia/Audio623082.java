/*
 * Runs a single-playlist music screen: it builds or loads the track list, shows it in a
 * RecyclerView, and drives playback through a bound AudioService while a bound AudioCacheService
 * tracks downloaded copies. Playlist data comes back asynchronously from
 * Audio623082_PlaylistManager as local broadcasts, and player state arrives the same way from
 * AudioService, so most screen updates happen in the receiver classes rather than in the methods
 * that started the work. Binding and receiver registration happen in onStart and are undone in
 * onStop, so service-dependent fields may be null whenever the screen is not started. Shuffle and
 * repeat choices persist in shared preferences, and context-menu actions cover track info dialogs,
 * caching, playback control and setting a track as a system sound once the needed permissions are
 * held.
 */
package com.quarero.Tembang.Lawas.Malaysia;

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
 * Acts as its own click, item-click and context-menu listener, so the adapter built in refreshList
 * receives this activity in all three roles.
 */
public class Audio623082 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean enabled = true;

	/**
	 * Checks whether the parent activity is reachable
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Player type read from the podcast preferences
	 */
    private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Displays message
	 */
	private Toast toast = null;

	/**
	 * The normal (unpressed) tint used for buttons
	 */
	private int normalTint = 0xDFFFFFFF;

	/**
	 * The active tint used for buttons
	 */
	private int activeTint = 0xDFFFFFFF;

	/**
	 * Whether helper service is bound to this activity
	 */
	private boolean serviceBound = false;

	/**
	 * Whether helper service is in the process of binding
	 */
	private boolean serviceBinding = false;

	/**
	 * Whether or not we're showing the track info dialog
	 */
	boolean showingTrackInfo;

	/**
	 * The URL of the last bad HTML file
	 */
	volatile String lastBadHtml;

	/**
	 * Keep track of where we are in the track info list
	 */
	int trackInfoScrollY;

	/**
	 * Parts of the metadata string for the currently selected track
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

	/**
	 * The view containing the trackInfoView
	 */
	private View trackInfoView;

	/**
	 * The task used to get track metadata
	 */
	TrackInfoTask infoTask;

	/**
	 * The track we're using to get info
	 */
	AudioItem trackItem;

	/**
	 * Whether the playlist can be expanded/refreshed
	 */
	private boolean playlistExpandable;

	/**
	 * Whether the first track should be played once the playlist and service are ready
	 */
	private boolean refreshPending;

	/**
	 * Track to play automatically, or -1
	 */
	private int autoPlayTrack = -1;

	/**
	 * Whether the activity is being recreated for a configuration change
	 */
	private boolean configChanging;

	/**
	 * Sound type awaiting a permission answer: 1 ringtone, 2 notification, 3 alarm, or -1 when
	 * nothing is pending. The same value is passed as the runtime permission request code, so
	 * onRequestPermissionsResult can tell the three types apart.
	 */
	private int pendingPermissionType = -1;

	/**
	 * Playlist index of the track the pending sound request applies to, or -1; every place that
	 * sets or clears it does the same to pendingPermissionType.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * -1 means not yet resolved; onCreate replaces it with AppNames.getThemeColor, and it is
	 * passed to AppNames.getAppName when building fallback share text.
	 */
	int themeColor = -1;

	/**
	 * The current playlist
	 */
	private Playlist playlist;

	private AudioCacheApi cacheHelper;

	/**
	 * SeekBar we use to display progress when playing.
	 */
	private SeekBar seekBar;

	/**
	 * Current time display; blinks while paused.
	 */
	private TextView currentTimeView;

	/**
	 * Total time display.
	 */
	private TextView totalTimeView;

	/**
	 * TextView used to display message or current filename.
	 */
	private TextView trackTitleView;

	/**
	 * Text to display in trackTitle
	 */
	private String statusText;

	/**
	 * Used to play/resume the currently selected track file.
	 */
	private ImageButton playButton;

	/**
	 * Used to pause the currently playing track file.
	 */
	private ImageButton pauseButton;

	/**
	 * Background color of the music controls
	 */
	private int toolbarColor;

	/**
	 * The refresh action in the options menu
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Whether the refresh action should be shown once the menu is ready
	 */
	private boolean progressPending;

	/**
	 * Whether the refresh action is needed
	 */
	private boolean needRefresh;

	/**
	 * These flags decide which entries onCreateContextMenu adds and which of those
	 * onContextItemSelected acts on; the ringtone entry additionally needs phone service.
	 */
	private boolean ringtoneMenuEnabled = true;

	private boolean soundMenuEnabled = true;

	private boolean alarmMenuEnabled = true;

	/**
	 * Gates the share entry of the per-track context menu, separate from the toolbar share action.
	 */
	private boolean shareMenuEnabled = true;

	/**
	 * When false, onCreateOptionsMenu removes the share action from the options menu instead of
	 * pinning it to the toolbar.
	 */
	private boolean shareActionEnabled = true;

	/**
	 * Display rotation at creation time
	 */
	private int lastRotation = -1;

	/**
	 * Bound to interface with AudioService
	 */
	private AudioService audioService;

	/**
	 * Used to communicate between service and activity
	 */
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Receives results from SetRingtoneService
	 */
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Bound to interface with AudioCacheService
	 */
	private AudioCacheService audioCacheService;

	/**
	 * Whether helper cache service is bound to this activity
	 */
	private boolean cacheBound;

	/**
	 * Interacts with PlaylistManager
	 */
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Syncs the cache state of the playlist tracks
	 */
	private PlaylistCacheTask cacheTask;

	/**
	 * Used for communicating between service and activities/fragments.
	 */
	private LocalBroadcastManager localBroadcast;

	/**
	 * Connection strategy for AudioService instance.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		/**
		 * Called when connection to the service has been established.
		 * @param className The component name of the service that has been connected
		 * @param binder The IBinder of the service's communication channel
		 */
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder is expected to be a ServiceBinder whose serviceReference yields the
			// AudioService; the checks below allow for that lookup returning null.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			// make sure playlist and player controls are consistent
			updateControls();

			// A paused player on this same playlist restarts the blinking of the current time, so
			// the paused state is visible right after binding.
			if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null)
					blinker.start();
			}

			// Reconciles the two playlists: an empty service receives this screen's list without
			// starting playback, while a service already holding the same kind of playlist keeps
			// its object and this screen and its adapter switch to it, so both share one current
			// index.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist)) {
					// adopt the service's playlist
					playlist = servicePlaylist;

					audioService.startPosition = 0;
					audioService.setAutoStart(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}

				// A track requested in the launch intent wins over a pending refresh. Either way
				// the track starts here only once both playlist and service exist, and both flags
				// are cleared so refreshList cannot start it a second time.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				}
				else if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}

			// make sure indicators are refreshed now that we're bound
			setShuffleIndicator(getShuffleMode());
			setRepeatIndicator(getRepeatMode());
		}

		/**
		 * Called when the service has unexpectedly disconnected.
		 * @param name The component name for the service that has been disconnected
		 */
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is reset; audioService keeps its last reference until onDestroy
			// clears it.
			serviceBound = false;
		}
	}; // serviceConnection

	/**
	 * Connection strategy for AudioCacheService instance.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder cacheBinder) {
			// Binding triggers a one-off reconciliation: the cache service is pointed at its
			// shared cache file, entries from this screen's own cache file are merged in, and a
			// PlaylistCacheTask is started. The task's activity field must be set before execute
			// because doInBackground reads the playlist and both services through it.
			audioCacheService = (AudioCacheService) ((ServiceBinder) cacheBinder).serviceReference.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeCacheFile("Audio623082_cache.dat");
			cacheTask = new PlaylistCacheTask();
			cacheTask.activity = Audio623082.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Marks the cache service unbound so the next onStart binds it again.
			cacheBound = false;
			cacheHelper = null;
		}
	};

	/**
	 * Whether or not we should display an indicator that we're playing
	 */
	private boolean blinkOn = false;

	/**
	 * The handler used to indicate playing/pausing
	 */
	private final Handler handler = new Handler();

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * Each time BlinkController runs this runnable the current-time view flips between visible and
	 * invisible; blinkOn flips only while the view exists.
	 */
	private BlinkController blinker = new BlinkController(
		// this runnable toggles the display of the current time
		new Runnable() {
			@Override
			public void run() {
				if (currentTimeView != null) {
					currentTimeView.setVisibility((blinkOn) ? View.VISIBLE : View.INVISIBLE);
					blinkOn = !blinkOn;
				}
			}
		}
	);

	/**
	 * Updates the play progress bar
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Reschedules itself every 1000 ms while the service reports playing, so once playback
			// pauses or stops the updates end until updateControls posts it again.
			if (audioService != null && seekBar != null) {
				int progress = audioService.getPosition();

				// getPosition returns -1 when no position is available, and the time text then
				// falls back to 0:00.
				if (progress != -1) {
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormat.format(progress));
				}
				else {
					seekBar.setProgress(progress);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Format the track title the way we like.
	 * @param track The track in question
	 * @return The formatted now playing text
	 */
	private String formatNowPlaying(AudioItem track) {
		// Builds "title (album, artist, year)" with empty parts dropped, then appends the uri for
		// remote tracks. For example title Song, empty album, artist Band and year 1990 gives
		// "Song (Band, 1990)". A track without a title uses its uri alone, and a null track yields
		// an empty string; the result is always wrapped by the listening_to string resource.
		String nowPlayingText = "";
		if (track != null) {
			String title = track.title;

			if (title != null && title.length() > 0) {
				nowPlayingText = title;

				String albumTitle = track.album;
				String albumArtist = track.artist;
				String albumYear = track.year;

				// havePart decides whether parentheses are added at all, so a title with no album,
				// artist or year stays bare.
				boolean havePart = false;

				if (albumTitle != null && albumTitle.length() > 0) {
					havePart = true;
				}

				if (albumArtist != null && albumArtist.length() > 0) {
					havePart = true;
				}

				if (albumYear != null && albumYear.length() > 0) {
					havePart = true;
				}

				if (havePart) {
					nowPlayingText += " (";

					if (albumTitle != null && albumTitle.length() > 0) {
						nowPlayingText += albumTitle;

						if (albumArtist != null && albumArtist.length() > 0)
							nowPlayingText += ", " + albumArtist;

						if (albumYear != null && albumYear.length() > 0)
							nowPlayingText += ", " + albumYear;
					}
					else if (albumArtist != null && albumArtist.length() > 0) {
						nowPlayingText += albumArtist;

						if (albumYear != null && albumYear.length() > 0)
							nowPlayingText += ", " + albumYear;
					}
					else if (albumYear != null && albumYear.length() > 0)
						nowPlayingText += albumYear;

					nowPlayingText += ")";
				}

				// add the uri if it should be shared
				if (track.isRemote()) {
					// The separating space is added only when some text already precedes the uri.
					if (nowPlayingText.length() > 0)
						nowPlayingText += " ";

					nowPlayingText += track.uri;
				}
			}
			else {
				String uri = track.uri;

				if (uri != null && uri.length() > 0) {
					nowPlayingText = track.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Sets a track as a system sound once the storage write permission is held. The type and index
	 * are stored first because the dialog callbacks and onRequestPermissionsResult read them
	 * later. Without the permission it either shows a rationale dialog or requests it directly,
	 * using the sound type as the request code, and the work then resumes in
	 * onRequestPermissionsResult.
	 */
	private void handleSetSoundPermission(int ringtoneType, int index) {
		this.pendingPermissionType = ringtoneType;
		this.pendingTrackIndex = index;

		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						boolean result = true;
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Only the positive button asks for the permission; the pending
								// type doubles as the request code.
								ActivityCompat.requestPermissions(Audio623082.this, new String[]{
									android.Manifest.permission.WRITE_EXTERNAL_STORAGE
								}, pendingPermissionType);

								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								result = false;
								break;
						}

						// The negative button, or any other button, drops the pending request so a
						// later permission result cannot act on a stale track.
						if (!result) {
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE
				}, ringtoneType);
			}
		}
		else {
			// Permission already held: types 1, 2 and 3 map to ringtone, notification and alarm,
			// and the pending state is cleared at once because no callback is awaited.
			switch (ringtoneType) {
				case 1:
					setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to read the saved playlist file, passing the age limit
	 * along as an extra. The result does not come back here but as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent loadPlaylistIntent = new Intent("com.quarero.Tembang.Lawas.Malaysia.Audio623082.PlaylistManager.action.LOAD", null, this, Audio623082_PlaylistManager.class);
		loadPlaylistIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.FILENAME", "Audio623082_playlist.json");
		loadPlaylistIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(loadPlaylistIntent);
	}

	/**
	 * Finishes a stream info lookup. The lookup state is cleared at once, and all dialog work is
	 * posted to the main-thread handler: the progress dialog 3 is removed, the trackInfo fields
	 * are filled, and dialog 2 is shown, whose content onPrepareDialog builds from those fields.
	 */
	void showTrackInfo(final AudioItem currentTrack, final StreamInfo info) {
		// clear task and track info
		infoTask = null;
		trackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String shoutcastInfo = "";

					// Without stream info only the track title is shown; the comparison with
					// StreamInfo.empty() is by reference.
					if (info == null || info == StreamInfo.empty()) {
						trackInfoTitle = currentTrack.title;
					}
					else {
						String newLine = System.getProperty("line.separator");

						String infoTitle = info.getSongTitle();

						// A non-empty song title from the stream is appended after a blank line,
						// so track Radio with song Tune shows Radio, an empty line, then Tune.
						if (infoTitle.length() > 0)
							trackInfoTitle = currentTrack.title + newLine + newLine + info.getSongTitle();
						else
							trackInfoTitle = currentTrack.title;

						// Builds five lines from the stream statistics: online status, current and
						// unique listeners, peak listeners, maximum listeners and bitrate, each
						// formatted by its own string resource.
						StringBuilder shoutcastinfoBuilder = new StringBuilder();
						shoutcastinfoBuilder.append((info.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)).append(newLine);
						shoutcastinfoBuilder.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(newLine);
						shoutcastinfoBuilder.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(newLine);
						shoutcastinfoBuilder.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(newLine);
						shoutcastinfoBuilder.append(getString(R.string.metadata_bitrate, info.bitrate));
						shoutcastInfo = shoutcastinfoBuilder.toString();
					}

					trackInfoShoutcast = shoutcastInfo;

					// Clear out the parts that aren't available here
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = currentTrack.description;

					// Reset scroll position of info
					trackInfoScrollY = 0;

					// Set flag to let screen know we're showing track info dialog
					showingTrackInfo = true;
					showDialog(2);

					hasChangedHtml(currentTrack.uri);
				}
			});
		}
	}

	/**
	 * Tints the shuffle button with normalTint while shuffling and with activeTint when
	 * sequential; only the sequential branch also resets the icon.
	 */
	private void setShuffleIndicator(final Playlist.ShuffleMode mode) {
		ImageButton iv = findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			switch (mode) {
				case SHUFFLE: {
					iv.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
				}
				break;
				case SEQUENTIAL:
				default: {
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					iv.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
				}
				break;
			}

		}
	}

	/**
	 * Applies the mode to both this screen's playlist and the service's playlist, updates the
	 * icon, stores the mode under PLAYLIST_MODE and optionally shows a toast. The service list is
	 * reshuffled only when its order differs from the freshly shuffled local list, or when there
	 * is no local list.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String feedbackText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE &&
				(playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
				servicePlaylist.shuffle();
		}

		setShuffleIndicator(mode);

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so getSavedShuffleMode sees the new value
				// immediately.
				editor.commit();
			}
		}

		if (feedbackText != null && feedbackText.length() > 0)
			showToast(feedbackText);
	}

	/**
	 * Sets the repeat indicator icon to represent the current mode.
	 * @param mode The current repeat mode
	 */
	private void setRepeatIndicator(final Playlist.RepeatMode mode) {
		// OFF shows the plain icon with activeTint, ONE_TRACK the repeat-one icon and ALL_TRACKS
		// the plain icon, both with normalTint; the default label sits on OFF, so any other value
		// is drawn as OFF.
		ImageView iv = findViewById(R.id.indicator_repeat);

		if (iv != null) {
			switch (mode) {
				default:
				case OFF: {
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
				}
				break;

				case ONE_TRACK: {
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					iv.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
				}
				break;

				case ALL_TRACKS: {
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					iv.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
				}
				break;
			}
		}
	}

	/**
	 * Sets the repeat mode for the UI and for the playlist objects
	 * @param mode         The mode to set
	 * @param feedbackText Text to display to user
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String feedbackText) {
		// Unlike shuffle, the service gets the mode through its own setRepeatMode rather than by
		// editing its playlist; the local playlist, the indicator and the REPEAT_MODE preference
		// are updated in the same call.
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		setRepeatIndicator(mode);

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (feedbackText != null && feedbackText.length() > 0)
			showToast(feedbackText);
	}

	/**
	 * Show a confirmation dialog.
	 * @param text             The text to confirm
	 * @param clickListener    Click event handler
	 * @param cancelListener   Cancel event handler
	 */
	private void showConfirmDialog(String text, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one click listener, which tells them apart by its which argument; the
		// cancel listener covers dismissing the dialog without pressing a button.
		new AlertDialog.Builder(this)
			.setMessage(text)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Makes sure the play/pause button are in a consistent state.
	 *
	 * @param isPlaying A flag indicating whether or not we are playing
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause is shown only while the service plays this screen's playlist; if it plays a
		// different playlist, the play button stays visible.
		boolean shouldResume = (isPlaying && isCurrentPlaylistPlaying());

		if (playButton == null)
			playButton = findViewById(R.id.play);

		if (playButton != null) {
			if (shouldResume)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);

		if (pauseButton != null) {
			if (shouldResume)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Checks whether the given URL differs from the last bad one.
	 * @return true if changed, false if same url as before.
	 */
	private boolean hasChangedHtml(String checkHtml) {
		// A null url counts as unchanged, so the caller shows empty info instead of starting a
		// lookup.
		return (checkHtml != null && !checkHtml.equals(lastBadHtml));
	}

	/**
	 * Setting a system sound also needs the write-settings grant, which the user gives on a system
	 * screen rather than in a runtime dialog. After confirmation that screen opens for this
	 * package with request code 50, and onActivityResult resumes the request from the stored type
	 * and index.
	 */
	private void requestSettingsPermission(int ringtoneType, int index) {
		this.pendingPermissionType = ringtoneType;
		this.pendingTrackIndex = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				boolean result = true;

				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// ask the user to allow writing system settings
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.quarero.Tembang.Lawas.Malaysia"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						result = false;
						break;
				}

				if (!result) {
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Hands a loaded playlist to the service, keeping the service's current track where possible.
	 * @param loadedPlaylist The loaded playlist
	 */
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			// Without a service playlist the loaded one is simply handed over with no index or
			// state carried across.
			if (servicePlaylist != null) {
				Playlist.prepare();

				// When the service already holds an equal list, nothing is re-indexed; otherwise a
				// different kind of playlist aborts the sync, leaving the service's playlist
				// untouched.
				if (!servicePlaylist.isEqualTo(playlist)) {
					// only retain track/position if it's the same kind of playlist
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
						return;

					// The service's index is trusted only while the loaded playlist's item at that
					// index is the item the service is actually playing. Otherwise the current item
					// is looked up in the loaded playlist, first as an item, then by uri.
					int serviceTrack = servicePlaylist.getCurrentIndex();

					// Example: the service is at index 4 playing item X while the loaded list has
					// Y at 4 and X at 2. The item check fails, indexOf finds 2, and the loaded
					// list's current index becomes 2. If neither the item nor its uri is found, -1
					// is not a valid index and the loaded index stays as it was.
					if (serviceTrack == -1 || !AudioItem.areSame(
						loadedPlaylist.getItem(serviceTrack), audioService.getCurrentItem())) {
						// find the service's current track in the loaded playlist
						AudioItem serviceItem = audioService.getCurrentItem();

						if (serviceItem != null) {
							serviceTrack = loadedPlaylist.indexOf(serviceItem);
							if (serviceTrack == -1)
								serviceTrack = loadedPlaylist.indexOfUri(serviceItem.uri);
						}
						else
							serviceTrack = -1;
					}

					if (loadedPlaylist.isValidIndex(serviceTrack))
						loadedPlaylist.setCurrentIndex(serviceTrack);
				}

				// The loaded playlist copies the service's playback state before it replaces the
				// service's playlist.
				loadedPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(loadedPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Shows toast with given text.
	 * @param text The text to show
	 */
	private void showToast(String text) {
		// One Toast is reused, so a new message replaces the one on screen instead of queuing
		// behind it.
		if (text != null && text.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Applies the tints that should be used with this theme.
	 * @param gradientThemeColor The tint to use, or -1 for the theme's default
	 */
	private void applyThemeColors(int gradientThemeColor) {
		// With -1 the tint comes from the primary color of the toolbar theme; if that theme
		// attribute is missing, normalTint keeps its previous value. activeTint then becomes the
		// contrast color of that theme against normalTint, or equals normalTint when there is no
		// toolbar theme.
		if (gradientThemeColor == -1) {
			int backgroundColorAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (backgroundColorAttr != 0) {
				Context backgroundColor = ThemeUtils.getThemedContext(this, backgroundColorAttr);
				this.normalTint = ThemeUtils.getPrimaryColor(backgroundColor);
				gradientThemeColor = this.normalTint;
			}
		}
		else
			this.normalTint = gradientThemeColor;

		this.activeTint = this.normalTint;

		int backgroundColorAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (backgroundColorAttr != 0) {
			Context backgroundColor = ThemeUtils.getThemedContext(this, backgroundColorAttr);
			this.activeTint = ThemeUtils.getContrastColor(backgroundColor, this.normalTint);
		}

		// Transport buttons, title and time texts take normalTint, while the shuffle and repeat
		// toggles start with activeTint until their indicator methods apply the mode-specific
		// tint.
		ImageView iv;

		iv = findViewById(R.id.play);
		if (iv != null)
			iv.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);

		iv = findViewById(R.id.pause);
		if (iv != null)
			iv.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);

		TextView tv = findViewById(R.id.track_title);
		if (tv != null)
			tv.setTextColor(this.normalTint);

		tv = findViewById(R.id.time_current);
		if (tv != null)
			tv.setTextColor(this.normalTint);

		iv = findViewById(R.id.prev);
		if (iv != null)
			iv.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);

		iv = findViewById(R.id.next);
		if (iv != null)
			iv.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);

		iv = findViewById(R.id.indicator_shuffle);
		if (iv != null)
			iv.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);

		iv = findViewById(R.id.indicator_repeat);
		if (iv != null)
			iv.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);

		tv = findViewById(R.id.time_total);
		if (tv != null)
			tv.setTextColor(this.normalTint);
	}

	/**
	 * Makes a track a default sound for the system.
	 * @param trackIndex Playlist track index
	 * @param type       Type of sound
	 */
	private void setTrackAsSound(int trackIndex, int type) {
		// Checks run in order: storage mounted, playlist present, index valid, not a live stream,
		// and phone service for ringtones; each failure shows a long toast and stops. Otherwise
		// SetRingtoneService receives the item, the playlist folder and the RingtoneManager type,
		// and reports back through RINGTONE_SET or ERROR broadcasts.
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;

				if (playlist.isValidIndex(trackIndex))
					item = playlist.getItem(trackIndex);

				if (item != null) {
					// Live streams are refused for every sound type, with the type's readable name
					// in the message.
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}

					// ringtones can't be set on devices without phone service
					if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
					ringtoneIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.SetRingtoneService.AUDIO_ITEM", item);
					ringtoneIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					ringtoneIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.SetRingtoneService.RINGTONE_TYPE", type);
					startService(ringtoneIntent);
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Sets the text for total time field.
	 * @param totalTime Total time string
	 */
	private void setTotalTimeText(String totalTime) {
		if (totalTimeView == null)
			totalTimeView = findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(totalTime);
	}

	/**
	 * Plays a track in the list, may be a file URI or an actual web stream.
	 * @param id  The track id
	 */
	private void playTrack(int id) {
		// The local current index is set before the service receives the playlist, so the service
		// sees the chosen track as current. The item is read through the adapter only to confirm
		// the index points at a track; with no item or no service, the service is not touched.
		if (playlist != null) {
			playlist.setCurrentIndex(id);
		}

		// recyclerView is used without a null check, so this must not run before onCreate assigns
		// it.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(id) : null);

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.TRACK_INDEX", id);
			startService(intent);

			// Clearing the cached title view makes the next setTrackTitle and updateControls look
			// it up again.
			trackTitleView = null;

			// When the service is not bound yet, binding uses the same intent and
			// onServiceConnected then refreshes the controls; otherwise they are refreshed right
			// away.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateControls();
			}
		}
	}


	/**
	 * Sets the text for current time field.
	 * @param currentTime Current time string
	 */
	private void setCurrentTimeText(String currentTime) {
		if (currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(currentTime);
	}

	/**
	 * Gets the event name used for analytics.
	 * @return A string to use as the event name for tracking
	 */
	private static String getEventName() {
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Gets a user friendly name for the type of sound.
	 * @param type         The type of sound
	 * @return The user friendly name
	 * @throws IllegalArgumentException if the type is not a ringtone, notification or alarm type
	 */
	private String getSoundTypeName(int type) {
		// Only the three RingtoneManager types are mapped; every caller in this class passes one
		// of them.
		int typeId;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				typeId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				typeId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}

		return getString(typeId);
	}

	/**
	 * Sets track title
	 * @param text Title text
	 */
	private void setTrackTitle(String text) {
		// statusText is stored even when the view is missing, so updateControls and the receivers
		// compare against the last requested title and onSaveInstanceState keeps it.
		statusText = text;

		if (trackTitleView == null)
			trackTitleView = findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(text);

	}

	/**
	 * Sets up the playlist data and does and expansion.
	 */
	private void expandPlaylist() {
		// Rebuilds the playlist from the track resource arrays through the manager service. A
		// fresh playlist descriptor with the current shuffle and repeat modes is handed over with
		// setCurrentPlaylist before the intent starts, and the intent itself carries only resource
		// ids and the output file name. The manager saves after expanding and answers with
		// PLAYLIST_EXPANDED or an ERROR broadcast.
		Intent expandIntent = new Intent("com.quarero.Tembang.Lawas.Malaysia.Audio623082.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio623082_PlaylistManager.class);

		// Set up what we'll be passing to the playlist manager
		Playlist.PlaylistExpander loader = new Playlist.PlaylistExpander(this);

		loader.name = "Audio623082/playlist_931864_245788_623082";
		loader.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		loader.shuffleMode = getShuffleMode();
		loader.repeatMode = getRepeatMode();
		loader.ownerClassName = getClass().getName();

		Audio623082_PlaylistManager.setCurrentPlaylist(loader
			.build());
		expandIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio623082_track_files);
		expandIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio623082_track_titles);
		expandIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio623082_track_descriptions);
		expandIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio623082_track_types);
		expandIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.FILENAME", "Audio623082_playlist.json");
		expandIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		// The refresh spinner runs until PlaylistManagerReceiver hides it on PLAYLIST_EXPANDED or
		// on an expansion error.
		showRefreshAction();
	}

	/**
	 * Initializes the list and related objects.
	 */
	private void refreshList() {
		// Creates the adapter on first use and otherwise swaps its playlist, then restores the
		// saved scroll position. A pending autoplay or refresh start plays only when the service
		// is stopped, or paused on another playlist, so active playback is never replaced here.
		// Both branches clear the pending flags; with neither pending the method returns early.
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio623082));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreListPosition();

		// Without both playlist and service the pending start waits for onServiceConnected, which
		// then starts it.
		if (playlist == null || audioService == null)
			return;

		if (autoPlayTrack >= 0) {
			boolean isSamePlaylist = playlist.isSamePlaylist(this.audioService.getPlaylist());

			if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist)) {	// overwrite existing
				playTrack(autoPlayTrack);
			}

			autoPlayTrack = -1;
		}
		else if (refreshPending) {
			boolean isSamePlaylist = playlist.isSamePlaylist(this.audioService.getPlaylist());

			if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist)) {	// overwrite existing
				playTrack(0);
			}
		}
		else
			return;

		refreshPending = false;
	}

	/**
	 * Gets the audio preferences.
	 * @return The shared preferences for the audio activity
	 */
	private SharedPreferences getAudioPreferences() {
		// Shuffle and repeat modes live in this shared file, separate from the activity-private
		// preferences that hold the list position.
		return getSharedPreferences("com.quarero.Tembang.Lawas.Malaysia.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Gets the repeat mode for the playlist.
	 * @return The repeat mode
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// getSavedRepeatMode defaults to OFF when nothing is stored, so the playlist and service
		// fallbacks are reached only when the preferences object itself is null.
		Playlist.RepeatMode repeatMode;

		repeatMode = getSavedRepeatMode();
		if (repeatMode == null)
		{
			if (this.playlist != null)
				repeatMode = this.playlist.repeatMode;
			else if (this.audioService != null)
				repeatMode = this.audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * Gets the shuffle mode for the playlist.
	 * @return The shuffle mode
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		// Same order as getRepeatMode: the stored value, or SEQUENTIAL when none is stored, is
		// used unless the preferences object is null.
		Playlist.ShuffleMode shuffleMode;

		shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null)
		{
			if (this.playlist != null)
				shuffleMode = this.playlist.shuffleMode;
			else if (this.audioService != null)
				shuffleMode = this.audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		return repeatMode;
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode constant.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		return shuffleMode;
	}

	/**
	 * Restores the scroll position.
	 */
	private void restoreListPosition() {
		// getPreferences is private to this activity class; with nothing saved the list scrolls to
		// index 0.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	/**
	 * Saves the scroll position.
	 */
	private void saveListPosition() {
		// Stores the first fully visible row, using 0 when no row is fully visible and the layout
		// manager returns -1, together with the playlist's playback state and current index.
		if (layoutManager == null)
			return;

		int index = layoutManager.findFirstCompletelyVisibleItemPosition();

		if (index == -1)
			index = 0;

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);

				if (playlist != null) {
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	private boolean isCurrentPlaylistPlaying() {
		// True whenever the service holds the same playlist as this screen, whether playing,
		// paused or stopped; playback controls and the service receiver are gated on it.
		return (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
	}

	private boolean canWriteSettings() {
		// Before Android M there is no separate write-settings grant, so the check passes.
		boolean result = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	// A way to determine whether or not the device supports ringtones.
	private boolean hasPhoneService() {
		// A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE blocks
		// the ringtone option.
		TelephonyManager tm = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Checks to see if storage is mounted.
	 * @return true if storage is mounted
     */
	private static boolean isStorageMounted() {
		// True only for MEDIA_MOUNTED; a read-only mount reports MEDIA_MOUNTED_READ_ONLY and
		// counts as not mounted.
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Shows the "refresh" menu action to the user
	 */
	private void showRefreshAction() {
		// Before onCreateOptionsMenu has stored refreshMenuItem, the request is remembered in
		// progressPending and replayed when the menu is built.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		}
		else
			progressPending = true;
	}

	/**
	 * Hides the "refresh" action
	 */
	private void hideRefreshAction() {
		// Clearing progressPending also cancels a request that is still waiting for the menu.
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

		progressPending = false;
	}

	/**
	 * Makes sure the seekbar and play/pause button are in a consistent state.
	 */
	private void updateControls() {
		// The seek bar is looked up on every call because onStop drops the reference. With the
		// service on this playlist the bar is enabled and, once the player is prepared, its
		// maximum, position, both times and the title are set and the progress updater is
		// scheduled if playing; otherwise everything resets to 0:00 and the no_track title.
		seekBar = findViewById(R.id.seekbar);

		if (seekBar != null) {
			int progress;
			boolean isCurrentPlaylist = (this.isCurrentPlaylistPlaying());

			if (audioService != null && isCurrentPlaylist) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					// only replace the title when none is shown yet
					if (trackTitleView == null ||
						statusText == null ||
						statusText.equals(getString(R.string.no_track))) {
						// The service text replaces the title only when the title view was dropped
						// by playTrack or onStop, or when no title or the no_track text is shown.
						setTrackTitle(audioService.getNowPlayingText());
					}


					progress = audioService.getPosition();
					String progressTime;

					if (progress != -1) {
						seekBar.setProgress(progress);
						progressTime = TimeFormat.format(progress);
					}
					else {
						seekBar.setProgress(0);
						progressTime = "0:00";
					}
					setCurrentTimeText(progressTime);

					progress = audioService.getDuration();

					String duration = ((progress != -1) ? TimeFormat.format(progress) : "0:00");
					setTotalTimeText(duration);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// The listener is set again on every call; only user drags seek, and only while
				// the service still holds this playlist.
				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {

						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							if (fromUser && audioService != null) {
								if (isCurrentPlaylistPlaying())
									audioService.seekTo(progress);

								setCurrentTimeText(TimeFormat.format(progress));
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {

						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {

						}
					}
				);

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));

				startBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();


			}
		}
	}

	/**
	 * Starts the save playlist background service.
	 */
	private void savePlaylist() {
		// The playlist is handed over through setCurrentPlaylist before the SAVE intent starts,
		// since the intent carries only the file name.
		Intent savePlaylistIntent = new Intent("com.quarero.Tembang.Lawas.Malaysia.Audio623082.PlaylistManager.action.SAVE", null, this, Audio623082_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.FILENAME", "Audio623082_playlist.json");
		Audio623082_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);
	}

	/**
	 * Stops the blinker and leaves the current time visible.
	 */
	private void startBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio623082_activity_title);
	}

	@Override
	public void onItemClick(int id) {
		// Negative ids are ignored.
		if (id < 0)
			return;

		playTrack(id);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int id) {
		// Each entry's group id selects the action and its item id carries the track index, which
		// onContextItemSelected reads back; track info is offered only when the track exists.
		if (playlist != null && playlist.isValidIndex(id)) {
			AudioItem track = playlist.getItem(id);

			if (track != null) {
				menu.setHeaderTitle(track.title);
				menu.add(6, id, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (ringtoneMenuEnabled && hasPhoneService())
				menu.add(1, id, 0, R.string.audio_context_menu_ringtone);

			if (soundMenuEnabled)
				menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);

			if (alarmMenuEnabled)
				menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);

			if (shareMenuEnabled)
				menu.add(4, id, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index set in onCreateContextMenu; -1 and unknown groups go to
		// the base class.
		int position = item.getItemId();

		if (position == -1)
			return super.onContextItemSelected(item);

		AudioItem listItem;

		switch (item.getGroupId()) {
			case 6:	// track info
				// Track info opens progress dialog 3, and onPrepareDialog then starts the lookup
				// for trackItem.
				if (playlist != null) {
					listItem = playlist.getItem(position);
					if (listItem != null) {
						trackItem = listItem;
						showDialog(3);
					}
				}
				break;

			// Each sound entry goes straight to the storage permission step when settings can be
			// written; otherwise the write-settings screen is requested first with the same type
			// and index.
			case 3:	// alarm sound
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						handleSetSoundPermission(3, position);
					}
					else {
						requestSettingsPermission(3, position);
					}
				}
				break;

			case 1:	// ringtone
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						handleSetSoundPermission(1, position);
					}
					else {
						requestSettingsPermission(1, position);
					}
				}
				break;

			case 2:	// notification sound
				if (soundMenuEnabled) {
					if (canWriteSettings()) {
						handleSetSoundPermission(2, position);
					}
					else {
						requestSettingsPermission(2, position);
					}
				}
				break;

			case 4:	// share
				if (shareMenuEnabled) {
					Intent shareIntent = null;

					if (playlist != null) {
						listItem = playlist.getItem(position);
						if (listItem != null) {
							String nowPlayingText = formatNowPlaying(listItem);
							if (nowPlayingText.length() == 0)
								nowPlayingText = getString(R.string.listening_to, AppNames.getAppName(this, themeColor));

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (shareIntent != null)
						startActivity(shareIntent);
				}
				break;

			case 12:
				// cache a track for later playback
				if (playlist != null) {
					// Only cacheable, non-live tracks are queued: the bound cache service is
					// called directly, otherwise a DOWNLOAD intent starts the service with
					// autoplay off.
					AudioItem track = playlist.getItem(position);

					if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(track.uri);
                        }
						else {
							Intent queueTrackIntent = new Intent("com.quarero.Tembang.Lawas.Malaysia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							queueTrackIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.FROM_URI", track.uri);
							queueTrackIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.AUTOPLAY", false);
							startService(queueTrackIntent);
						}
                    }
				}
				break;

			case 11:
				// cache a track and play it when ready
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);

					if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
						// Two request codes come from RequestCodes.next(), so the playback and
						// playlist-load PendingIntents get distinct identities and are not matched
						// to each other or to older ones.
						int playbackRequestId = RequestCodes.next();

						Playlist p = playlist;
						String title = track.title;

						Intent queuedPlaybackIntent = new Intent("com.quarero.Tembang.Lawas.Malaysia.audio.action.PLAY", null, this, AudioService.class);
						queuedPlaybackIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.TRACK_INDEX", position);
						queuedPlaybackIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.PLAYER_TYPE", 0);

						if (p != null)
							queuedPlaybackIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.PLAYLIST_ID", p.id);

						queuedPlaybackIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.PLAYLIST_MANAGER_PREFIX", Audio623082_PlaylistManager.getPrefix());

						if (title != null && !title.isEmpty()) {
							queuedPlaybackIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.TITLE", title);
						}

						// lets the service reload the playlist if needed
						Intent loadPlaylistIntent = Audio623082_PlaylistManager.createLoadIntent(this, "Audio623082_playlist.json");
						queuedPlaybackIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

						PendingIntent autoPlayIntent = PendingIntent.getService(this, playbackRequestId, queuedPlaybackIntent, 0);

						if (autoPlayIntent != null) {
							// Once the download completes, autoPlayIntent starts AudioService with
							// the track index, player type, playlist id and manager prefix.
							if (audioCacheService != null)	// Use AudioCacheService directly
								audioCacheService.downloadFile(track.uri, false, true, autoPlayIntent);
							else {	// send request to audio cache service to load file into cache and autoplay it when ready
								Intent queueTrackIntent = new Intent("com.quarero.Tembang.Lawas.Malaysia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								queueTrackIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.FROM_URI", track.uri);
								queueTrackIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.AUTOPLAY", true);
								queueTrackIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(queueTrackIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;

			case 13:
				// cancel the track's download
				if (playlist != null && audioCacheService != null) {
					// Cancelling needs the bound cache service; while it is unbound this entry
					// does nothing.
					AudioItem track = playlist.getItem(position);

					if (track != null)
						audioCacheService.cancelDownload(track.uri);
				}
				break;

			case 19:
				// delete the cached file of the track
				if (playlist != null) {
					// Deletion works bound or unbound; the unbound path sends a DELETE intent to
					// the cache service.
					AudioItem track = playlist.getItem(position);

					if (track != null) {
						if (audioCacheService == null) {
							Intent deleteTrackIntent = new Intent("com.quarero.Tembang.Lawas.Malaysia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteTrackIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.FROM_URI", track.uri);
							startService(deleteTrackIntent);
						}
						else
							audioCacheService.deleteCachedFile(track.uri);
					}
				}
				break;

			case 18:
				// Resets the stored progress of the track to 0; when it is the current track of
				// this playlist in the service, the player also seeks to the start. The list is
				// redrawn only when something changed.
				if (this.audioService != null && this.playlist != null) {
					boolean updateNeeded = false;

					if (this.isCurrentPlaylistPlaying() && this.playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);

						if (audioCacheService != null)
							audioCacheService.setProgress(this.playlist.uriAt(position), 0);

						updateNeeded = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress(this.playlist.uriAt(position), 0);
						updateNeeded = true;
					}

					if (updateNeeded) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;

			case 16:	// pause
				// Pause and stop act only on the current track while the service holds this
				// playlist; isCurrentPlaylistPlaying is tested first, which also guarantees
				// playlist is non-null.
				if (this.audioService != null && this.isCurrentPlaylistPlaying() && this.playlist.isCurrentIndex(position)) {
					this.audioService.startPosition = 0;
					this.audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case 17:	// stop
				if (this.audioService != null  && this.isCurrentPlaylistPlaying() && this.playlist.isCurrentIndex(position)) {
					this.audioService.startPosition = 0;
					this.audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case 14:
			case 15:
				// Both groups start the track through playTrack.
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			default:
				return super.onContextItemSelected(item);
		}

		// Every group handled here reports true, even when its action was skipped.
		return true;
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Inflates the music controls, wires the buttons and list, restores saved dialog and
		// refresh state, then gets the playlist by one of three routes: wait for a load or
		// expansion already running in the manager, ask the manager to load the saved file for an
		// expandable playlist, or build the playlist directly from the resource arrays. Starting
		// playback is left to refreshList and onServiceConnected.
		super.onCreate(savedInstanceState);

		this.localBroadcast = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio623082_activity_title);

		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id from its own layout rather than
			// overriding it.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();

			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = findViewById(R.id.play);

		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton ib;

		ib = findViewById(R.id.prev);
		if (ib != null)
			ib.setOnClickListener(this);

		ib = findViewById(R.id.next);
		if (ib != null)
			ib.setOnClickListener(this);

		ib = findViewById(R.id.indicator_shuffle);
		if (ib != null)
			ib.setOnClickListener(this);

		ib = findViewById(R.id.indicator_repeat);
		if (ib != null)
			ib.setOnClickListener(this);

		// playTrack, refreshList and updateControls use recyclerView without a null check, so it
		// must be assigned here.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (this.themeColor == -1)
			this.themeColor = AppNames.getThemeColor(this);

		// whether track info was shown or being fetched before the restart
		boolean trackInfoPending;

		if (savedInstanceState != null) {
			// Keys read here must match those written in onSaveInstanceState, including the
			// LastBad7Html spelling.
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A lookup still in progress when the activity was torn down also counts as pending
			// track info.
			trackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackItem != null)
				trackInfoPending = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			// Refresh state is restored so the options menu built later shows the refresh item and
			// spinner as before.
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			trackInfoPending = false;

		// Get autoplay track
		Intent intent = getIntent();

		if (intent != null) {
			// A recreated screen does not start the requested track again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}

		refreshPending = false;

		// If the manager is already loading or expanding, its broadcast will deliver the playlist,
		// so no new request is sent.
		boolean isLoadingOrExpanding = Audio623082_PlaylistManager.isLoadingOrExpanding(this);
		if (!isLoadingOrExpanding) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio623082_track_types, R.array.Audio623082_track_files);

			if (playlistExpandable) {
				this.needRefresh = true;

				// A saved playlist up to one day old is accepted, 24 * 60 * 60 * 1000 = 86,400,000
				// ms; while track info was showing or being fetched, the limit passed is 0.
				long maxAgeMillisecs = ((!showingTrackInfo && !trackInfoPending) ? (24 * 60 * 60 * 1000) : 0);
				this.loadPlaylist(maxAgeMillisecs);
			}
			else {
				// A playlist that is not expandable is built synchronously from the four resource
				// arrays and shown at once.
				Playlist.PlaylistExpander loader = new Playlist.PlaylistExpander(this);

				loader.name = "Audio623082/playlist_931864_245788_623082";
				loader = loader
					.withResources(this, R.array.Audio623082_track_files, R.array.Audio623082_track_titles,
						R.array.Audio623082_track_descriptions, R.array.Audio623082_track_types);

				loader.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				loader.shuffleMode = getShuffleMode();
				loader.repeatMode = getRepeatMode();
				loader.ownerClassName = getClass().getName();

				playlist = loader.build();

				refreshList();
			}
		}
		else {
			// Only a fresh start recomputes these; after recreation the values restored from the
			// bundle are kept.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio623082_track_types, R.array.Audio623082_track_files);
				this.needRefresh = this.playlistExpandable;
			}

			// Only a running expansion shows the refresh spinner; a plain load does not.
			if (Audio623082_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		// set up volume control to handle media
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// load the content ad
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// apply the theme's default tints
		applyThemeColors(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The refresh item is kept only when needRefresh is set; its reference is saved so
		// showRefreshAction can expand it, and a spinner request made before the menu existed is
		// replayed here.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		if (needRefresh) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressPending)
				showRefreshAction();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the current modes each time the menu opens;
		// anything other than SEQUENTIAL checks shuffle on, and anything other than ONE_TRACK or
		// ALL_TRACKS checks repeat off.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;

				switch (mode) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}

				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.refresh:
				// The scroll position is saved before expanding, so restoreListPosition in
				// refreshList can bring it back when PLAYLIST_EXPANDED arrives.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.share:
				Intent shareIntent = null;
				String nowPlayingText = "";

				// Prefers the service's now-playing text, skipping the no_track placeholder, and
				// appends the uri of a remote current item. Without a prepared service it formats
				// the playlist's current track, and with nothing at all it shares the app name.
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						nowPlayingText = getString(R.string.listening_to, title);

					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.isRemote()) {
						if (nowPlayingText.length() > 0)
							nowPlayingText += " ";

						nowPlayingText += item2.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlayingText = formatNowPlaying(playlist.getCurrentItem());
				}

				if (nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.listening_to, AppNames.getAppName(this, themeColor));

				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(shareIntent);
				handled = true;
				break;

			case R.id.repeat_mode_off:
				// Repeat changes need a playlist; without one the selection falls through to the
				// base class.
				handled = false;

				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				handled = false;

				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				handled = false;

				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.shuffle_mode_off:
				// handled stays false, so the base class also receives shuffle selections after
				// the mode is applied.
				handled = false;

				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				handled = false;

				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		} // switch

		return (handled || super.onOptionsItemSelected(item));
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onPause() {
		super.onPause();

		// The list position is saved on every pause so a later refreshList can restore it.
		saveListPosition();

		// configChanging is set in onRetainCustomNonConfigurationInstance and cleared here.
		this.configChanging = false;
	}

	@Override
	public void onDestroy() {
		// Cancels any running metadata lookup and drops the lookup item and service reference
		// before the base class finishes.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		trackItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Fills in the dialogs before they are displayed.
	 * @param id Id of the dialog to show
	 * @param dialog The dialog to show
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Dialog 2 is filled from the trackInfo fields, each optional section (artist, album,
		// year, stream status, description) shown with its heading and rule only when non-empty.
		// Dialog 3 is the wait spinner; preparing it starts the lookup that later replaces it with
		// dialog 2 through removeDialog and showDialog.
		TextView tv;

		super.onPrepareDialog(id, dialog);

		// trackInfoView exists only after onCreateDialog has inflated it for dialog 2.
		if (id == 2 && this.showingTrackInfo && trackInfoView != null) {
			tv = trackInfoView.findViewById(R.id.title_text);
			if (tv != null)
				tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

			View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
			View artistHr = trackInfoView.findViewById(R.id.artist_line);
			tv = trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)	{
				if (artistHeader != null)
					artistHeader.setVisibility(View.VISIBLE);

				if (artistHr != null)
					artistHr.setVisibility(View.VISIBLE);

				if (tv != null) {
					tv.setText(trackInfoArtist);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (artistHeader != null)
					artistHeader.setVisibility(View.GONE);

				if (artistHr != null)
					artistHr.setVisibility(View.GONE);

				if (tv != null)
					tv.setVisibility(View.GONE);
			}

			View albumHeader = trackInfoView.findViewById(R.id.album_heading);
			View albumHr = trackInfoView.findViewById(R.id.album_line);
			tv = trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeader != null)
					albumHeader.setVisibility(View.VISIBLE);

				if (albumHr != null)
					albumHr.setVisibility(View.VISIBLE);

				if (tv != null) {
					tv.setText(trackInfoAlbum);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (albumHeader != null)
					albumHeader.setVisibility(View.GONE);

				if (albumHr != null)
					albumHr.setVisibility(View.GONE);

				if (tv != null)
					tv.setVisibility(View.GONE);
			}

			View yearHeader = trackInfoView.findViewById(R.id.year_heading);
			View yearHr = trackInfoView.findViewById(R.id.year_line);
			tv = trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeader != null)
					yearHeader.setVisibility(View.VISIBLE);

				if (yearHr != null)
					yearHr.setVisibility(View.VISIBLE);

				if (tv != null) {
					tv.setText(trackInfoYear);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (yearHeader != null)
					yearHeader.setVisibility(View.GONE);

				if (yearHr != null)
					yearHr.setVisibility(View.GONE);

				if (tv != null)
					tv.setVisibility(View.GONE);
			}

			View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastHr = trackInfoView.findViewById(R.id.shoutcast_line);
			tv = trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeader != null)
					shoutcastHeader.setVisibility(View.VISIBLE);

				if (shoutcastHr != null)
					shoutcastHr.setVisibility(View.VISIBLE);

				if (tv != null) {
					tv.setText(trackInfoShoutcast);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (shoutcastHeader != null)
					shoutcastHeader.setVisibility(View.GONE);

				if (shoutcastHr != null)
					shoutcastHr.setVisibility(View.GONE);

				if (tv != null)
					tv.setVisibility(View.GONE);
			}

			View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
			View descriptionHr = trackInfoView.findViewById(R.id.description_line);
			final TextView descriptionText = trackInfoView.findViewById(R.id.description_text);

			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeader != null)
					descriptionHeader.setVisibility(View.VISIBLE);

				if (descriptionHr != null)
					descriptionHr.setVisibility(View.VISIBLE);

				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);

					final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

					if (scrollView != null) {
						// Scrolling is posted so it runs after layout, restoring the offset saved
						// by onSaveInstanceState.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else {
				if (descriptionHeader != null)
					descriptionHeader.setVisibility(View.GONE);

				if (descriptionHr != null)
					descriptionHr.setVisibility(View.GONE);

				if (descriptionText != null)
					descriptionText.setVisibility(View.GONE);
			}
		}
		else if (id == 3) {
			// A live stream whose url equals lastBadHtml skips the network lookup and shows empty
			// info; any other stream url starts a RemoteTrackInfoTask.
			final AudioItem item = this.trackItem;

			if (item != null) {
				if (item.type.isLiveStream()) {
					String html = item.uri;
					if (hasChangedHtml(html)) {
						this.trackItem = item;

						// The callback also remembers a stream whose page failed as the last bad one.
						RemoteTrackInfoTask.ExpansionCallback callback = new TrackInfoCallback(this, item);
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
						infoTask = task;

						task.execute(html);	// look up the stream info
					}
					else
						showTrackInfo(item, StreamInfo.empty());
				}
				else {		// get from ID3 tags
					this.trackItem = item;

					// The metadata callback builds the dialog content for file and asset tracks; a
					// null TrackInfo leaves album, artist and year empty, and the title falls back
					// to the playlist item's title.
					MetadataCallback callback = new MetadataCallback() {
						@Override
						public void onMetadata(final TrackInfo trackInfo) {
							final String title = trackInfo != null ? trackInfo.title : null;
							final String album = trackInfo != null ? trackInfo.album : "";
							final String artist = trackInfo != null ? trackInfo.artist : "";
							final String year = trackInfo != null ? trackInfo.year : "";
							// Clearing these before posting means onSaveInstanceState no longer
							// records a pending lookup.
							infoTask = null;
							trackItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);

										trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
										trackInfoAlbum = album;
										trackInfoArtist = artist;
										trackInfoYear = year;
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;

										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					};

					if (item.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
						infoTask = task;

						try {
							String s = item.uri;
							// Asset paths are joined with the playlist folder, so folder music and
							// uri a.mp3 open music/a.mp3; an empty or null folder uses the uri
							// alone. playlist must be non-null here.
							String root = playlist.folder;
							if (root != null && !"".equals(root))
								s = root + "/" + s;

							task.execute(getAssets().openFd(s));
						}
						catch (IOException e) {
							// When the asset cannot be opened, the info dialog still appears with
							// the item's title and description only.
							e.printStackTrace();

							infoTask = null;
							this.trackItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, StreamInfo.empty());
									}
								});
							}
						}
					}
					else {
						FileTrackInfoTask task = new FileTrackInfoTask(callback);
						infoTask = task;
						task.execute(item.uri);
					}
				}
			}
			else {
				// Without a track there is nothing to look up, so the spinner is removed.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 inflates trackInfoView and clears showingTrackInfo when closed, so a restart
		// does not reopen it; dialog 3 is an indeterminate spinner whose cancel also cancels the
		// lookup task.
		Dialog dialog;

		switch (id) {
			case 2: {	// displays track info dialog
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
			}
			break;

			case 3: {	// displays spinning wait while task gets in file info
				ProgressDialog infoDialog = new ProgressDialog(this);
				dialog = infoDialog;
				infoDialog.setMessage(getString(R.string.getting_track_info));
				infoDialog.setIndeterminate(true);

				infoDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog) {
							// removeDialog discards the cached spinner, so the next showDialog(3)
							// creates it afresh.
							if (infoTask != null) {
								infoTask.cancel(true);
								infoTask = null;
								trackItem = null;

								removeDialog(3);
							}
						}
					}
				);
			}
			break;

			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Called when the activity is restarted, even before it becomes visible.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// On return from the background an expandable playlist is refreshed according to the
		// manager's last status: EXPANDED starts a new expansion, SAVED a reload accepting a file
		// up to one day old, and any other status changes nothing.
		if (this.playlistExpandable) {

			AdHelper.refresh();

			PlaylistStatus status = Audio623082_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED) {
				long maxAgeMillisecs = (24 * 60 * 60 * 1000);
				loadPlaylist(maxAgeMillisecs);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Called when the user resumes this activity.
	 */
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a recreation for a configuration change; onPause resets the flag.
		this.configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track info and playlist state.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Writes the keys onCreate reads back. The track info scroll offset is captured only while
		// that dialog is showing, and a lookup in progress is saved as its AudioItem so onCreate
		// treats track info as pending.
		super.onSaveInstanceState(savedInstanceState);

		if (trackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service and registers the receivers.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Reads the player type setting, binds AudioService and AudioCacheService unless already
		// bound or binding, registers the three local receivers when not registered, and syncs the
		// controls; onStop undoes each step, so the two methods must stay symmetric.
		this.playerType = PodcastPreferences.getPlayerType(this);

		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			// Binding uses the START action with player type 0, and BIND_AUTO_CREATE creates the
			// service if it is not running.
			Intent intent = new Intent("com.quarero.Tembang.Lawas.Malaysia.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.quarero.Tembang.Lawas.Malaysia.broadcast.STATE_CHANGED");
			filter.addAction("com.quarero.Tembang.Lawas.Malaysia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.quarero.Tembang.Lawas.Malaysia.broadcast.POSITION_CHANGED");
			filter.addAction("com.quarero.Tembang.Lawas.Malaysia.broadcast.TRACK_CHANGED");
			filter.addAction("com.quarero.Tembang.Lawas.Malaysia.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
				localBroadcast.registerReceiver(audioServiceReceiver, filter);
		}

		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.quarero.Tembang.Lawas.Malaysia.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.quarero.Tembang.Lawas.Malaysia.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
				localBroadcast.registerReceiver(ringtoneReceiver, filter);
		}

		if (this.playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.quarero.Tembang.Lawas.Malaysia.Audio623082.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.quarero.Tembang.Lawas.Malaysia.Audio623082.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.quarero.Tembang.Lawas.Malaysia.Audio623082.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.quarero.Tembang.Lawas.Malaysia.Audio623082.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.quarero.Tembang.Lawas.Malaysia.Audio623082.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
				localBroadcast.registerReceiver(playlistReceiver, filter);
		}

		// make sure play/pause/seek controls are enabled appropriately
		updateControls();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// The content ad is loaded again into the same layout when the base class signals a
		// delayed load.
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Called when the activity is no longer visible.
	 */
	@Override
	public void onStop() {
		// Saves an expandable playlist unless the manager is already saving or expanding, cancels
		// the cache sync, unbinds both services, unregisters the receivers and drops cached views,
		// so nothing updates this screen while it is hidden.
		super.onStop();

		// Save playlist unless it's already being saved or expanded
		if (this.playlistExpandable && !Audio623082_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbound when bound or still binding; serviceBinding is reset too, so the next onStart
		// binds again.
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcast.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcast.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcast.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping these views makes setTrackTitle and updateControls look them up again after the
		// next start.
		trackTitleView = null;

		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * Specify whether or not to handle custom window colors.
	 * @return true if handling custom color, false to bypass
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
		// A swatch of -1 leaves the controls' background alone and only the tints are applied; a
		// bodyTextColor of -1 makes applyThemeColors fall back to the toolbar theme.
		if (swatchColor != -1) {
			this.toolbarColor = swatchColor;

			LinearLayout view = findViewById(R.id.music_controls);
			if (view != null)
				view.setBackgroundColor(this.toolbarColor);
		}

		applyThemeColors(bodyTextColor);
	}

	@Override
	protected void onUserLeaveHint() {

	}

	/**
	 * Set the content view for the activity.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Checks whether the parent activity is reachable.
	 * @return true if the parent is reachable
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Whether the toolbar is enabled.
	 * @return true if toolbar should be enabled
	 */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Whether or not this is a detail activity.
	 * @return true if the current activity is a detail activity
	 */
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Gets the class names of the possible parent activities.
	 * @return Parent class names
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request code 50 is the write-settings screen opened by requestSettingsPermission; if the
		// grant now holds, the stored sound request continues into the storage permission step,
		// otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
					handleSetSoundPermission(pendingPermissionType, pendingTrackIndex);
				}
			}
			else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1, 2 and 3 are the sound types passed by handleSetSoundPermission; a
		// granted first result sets the pending track as ringtone, notification or alarm. The
		// pending state is cleared afterwards in every case, including codes passed to the base
		// class.
		switch (requestCode) {
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Handles clicks on the music controls.
	 * @param view The clicked view
	 */
	@Override
	public void onClick(View view) {

		// Play hands this screen's playlist to the service and starts its current index, or 0
		// without a playlist. Previous and next go through the service only while it holds this
		// playlist; otherwise they just move the local current index and redraw the list.
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				// start playing if necessary
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.prev) {
				if (this.isCurrentPlaylistPlaying()) {	// currently playing from this playlist
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {		// not playing or playing something else, just move inside the playlist and update
					playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (viewId == R.id.next) {
				if (this.isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (viewId == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
				if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (viewId == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each new mode.
				Playlist.RepeatMode mode = getRepeatMode();

				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;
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
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String intentAction = intent.getAction();

			if (!"com.quarero.Tembang.Lawas.Malaysia.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
				"com.quarero.Tembang.Lawas.Malaysia.SetRingtoneService.ERROR".equals(intentAction);
			}
		}
	}

	/**
	 * Completes the asynchronous requests from loadPlaylist, expandPlaylist and savePlaylist. A
	 * loaded or expanded playlist replaces the current one, takes the saved shuffle and repeat
	 * modes, is synced into the service and shown; NOT_LOADED falls back to expansion, and an
	 * expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String intentAction = intent.getAction();

			if ("com.quarero.Tembang.Lawas.Malaysia.Audio623082.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
				boolean activeService = false;
				Playlist.RepeatMode repeatMode;
				Playlist.ShuffleMode shuffleMode;
				Playlist loadedPlaylist;

				if (audioService != null) {
					// activeService is decided before playlist is replaced, by comparing the
					// service's list with the old one; a service with no list also counts.
					activeService = (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				}

				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();

				loadedPlaylist = Audio623082_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The modes are set before syncing, so the service receives the list with the
					// saved modes already applied.
					syncServicePlaylist(playlist);

					refreshList();

					setShuffleIndicator(getShuffleMode());
					setRepeatIndicator(getRepeatMode());
					// A loaded list is saved again right away, while an expanded one is not,
					// because the expand request already asked the manager to save after
					// expanding.
					savePlaylist();

					// audioService is non-null whenever activeService is true, since activeService
					// starts false and is set only when a service exists.
					if (activeService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateControls();

					if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinker != null)
							blinker.start();
					}
				}
			}
			else if ("com.quarero.Tembang.Lawas.Malaysia.Audio623082.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
				// no saved playlist, so expand a new one
				expandPlaylist();
			}
			else if ("com.quarero.Tembang.Lawas.Malaysia.Audio623082.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
				boolean activeService = false;
				Playlist.RepeatMode repeatMode;
				Playlist.ShuffleMode shuffleMode;
				Playlist loadedPlaylist;

				if (audioService != null) {
					activeService = (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				}

				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();

				loadedPlaylist = Audio623082_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					setShuffleIndicator(getShuffleMode());
					setRepeatIndicator(getRepeatMode());

					if (activeService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				hideRefreshAction();
			}
			else if ("com.quarero.Tembang.Lawas.Malaysia.Audio623082.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
				// nothing to do
			}
			else if ("com.quarero.Tembang.Lawas.Malaysia.Audio623082.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
				String status = intent.getStringExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.STATUS");

				if (status != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus theStatus = PlaylistStatus.valueOf(status);

					switch (theStatus) {
						case ERROR_EXPANDING: {
							hideRefreshAction();
						}
						break;

						default:
							break;
					}
				}
			}
		}
	} // end of class PlaylistManagerReceiver

	/**
	 * Receives broadcast messages from AudioService.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();

			// Every broadcast is ignored while the service holds another playlist, so this screen
			// shows state only for its own list.
			if (!isCurrentPlaylistPlaying())
				return;

			if ("com.quarero.Tembang.Lawas.Malaysia.broadcast.STATE_CHANGED".equals(intentAction)) {
				String state = intent.getStringExtra("com.quarero.Tembang.Lawas.Malaysia.extra.STATE");
				intent.getIntExtra("com.quarero.Tembang.Lawas.Malaysia.extra.PLAYER_TYPE", 0);

				// valueOf throws NullPointerException if the STATE extra is missing and
				// IllegalArgumentException for an unknown state name.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Paused:
						updatePlayPauseButtons(false);

						if (blinker != null)
							blinker.start();

						break;

					// Playing runs updateControls to set the bar maximum, both times and the
					// title, which also schedules the progress updater again.
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						startBlinking();
						break;

					// Stopped resets the bar and current time, shows the play button and blanks
					// the title unless it already shows no_track.
					case Stopped:
						if (seekBar == null)
							seekBar = findViewById(R.id.seekbar);

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						startBlinking();

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {	// don't keep showing old track title after stop
							setTrackTitle("");
						}
						break;

					// Preparing shows the upcoming track's text and the pause button before
					// playback actually begins.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						updatePlayPauseButtons(true);
						startBlinking();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;

					default:
						break;
				} // switch

				// The list is redrawn after every state broadcast, whichever state it carried.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();

			}
			else if ("com.quarero.Tembang.Lawas.Malaysia.broadcast.POSITION_CHANGED".equals(intentAction)) {

				// The bar moves only if updateControls has found it since the last onStop; a
				// missing extra moves it to 0.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.quarero.Tembang.Lawas.Malaysia.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			}
			else if ("com.quarero.Tembang.Lawas.Malaysia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
				String text = intent.getStringExtra("com.quarero.Tembang.Lawas.Malaysia.extra.NOW_PLAYING_TEXT");

				// An empty or missing text becomes the no_track placeholder; a real text arriving
				// after a stop is blanked so the old title does not return.
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {	// don't keep showing old track title after stop
						text = "";
					}
				}
				setTrackTitle(text);
			}
			else if ("com.quarero.Tembang.Lawas.Malaysia.broadcast.TRACK_CHANGED".equals(intentAction)) {
				// nothing to do
			}
			else if ("com.quarero.Tembang.Lawas.Malaysia.broadcast.ERROR".equals(intentAction)) {
				// show the error message in place of the title
				String errorText = intent.getStringExtra("com.quarero.Tembang.Lawas.Malaysia.extra.ERROR_MESSAGE");
				if (errorText != null)
					setTrackTitle(errorText);
			}
		}
	}

	/**
	 * Reconciles the cache service's records with the playlist in the background and reports
	 * whether anything changed, so onPostExecute can redraw the list. Pinned and DOWNLOADED
	 * entries are checked against files on disk, queued entries are re-queued when downloads are
	 * allowed, and playing markers follow the service's current track. activity must be assigned
	 * before execute, and cancellation stops the loop between items.
	 */
	final class PlaylistCacheTask extends AsyncTask<Integer, Boolean, Boolean> {
		Audio623082 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected final Boolean doInBackground(final Integer... params) {

			boolean changed = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				// When the network policy forbids caching no file check runs and fileAvailable
				// stays false, so pinned entries lose the pin and DOWNLOADED entries reset to
				// NONE.
				boolean cacheAllowed = NetworkPolicy.isCacheAllowed();
				boolean queueAllowed = NetworkPolicy.isDownloadAllowed();

				// Sync up cached files
				if (activity.audioService != null) {
					boolean isSame = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// For a different playlist the current item is AudioItem.empty(), so no track
					// of this list is treated as current.
					AudioItem currentItem = (isSame ? activity.audioService.getCurrentItem() : AudioItem.empty());

					int count = activity.playlist.size();
					CacheItem.CacheState newState;
					String url;

					for (int i = 0; i < count && !isCancelled(); ++i) {
						// get relevant information about the item
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							url = item.uri;
							boolean isCurrentItem = item.isSameTrack(currentItem);

							// if item exists in the database, make sure its flags are synched with ours
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);

								// Pinned entries whose file is gone are unpinned; the queue and
								// playing checks below still run for them.
								if (cacheItem.downloaded) {		// pinned state
									boolean fileAvailable = false;

									// Make sure file exists before calling it pinned.
									if (cacheAllowed && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
									{
										File file = new File(activity.audioCacheService.getCachedPath(cacheItem.fileName));
										fileAvailable = file.exists();
									}

									if (!fileAvailable) {
										activity.audioCacheService.setCached(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED entry with its file present is marked cached,
									// otherwise reset to NONE; either way the list counts as
									// changed.
									boolean fileAvailable = false;

									// Make sure file exists before calling it cached.
									if (cacheAllowed && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
									{
										File file = new File(activity.audioCacheService.getCachedPath(cacheItem.fileName));
										fileAvailable = file.exists();
									}

									if (fileAvailable) {
										activity.audioCacheService.setCached(url, true);
									}
									else {					// delete bad value
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// QUEUED entries restart their download when policy allows;
								// entries still marked PLAYING or STREAMING that are not the
								// service's current item become STOPPED.
								if (queueAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isSame || !isCurrentItem)) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// Is this item playing?
							if ((isSame && isCurrentItem)) {
								// The current item gets STREAMING, PLAYING or PAUSED from the live
								// player; a stopped current item is skipped by continue, leaving
								// its record as it was.
								if (activity.audioService.isPlaying()) {
									newState =
										(activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								}
								else if (activity.audioService.isPaused())
									newState = CacheItem.CacheState.PAUSED;
								else
									continue;

								activity.audioCacheService.setStatus(url, newState);

								changed = true;
							}
						}
					} // for I < count
				}
				else {	// audioService == null, no track playing for sure
					// This branch repeats only the pinned and DOWNLOADED file checks; queued and
					// playing states are left untouched.
					int count = activity.playlist.size();
					String url;

					for (int i = 0; i < count && !isCancelled(); ++i) {
						// get relevant information about the item
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							url = item.uri;

							// if item exists in the database, make sure its flags are synched with ours
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);

								if (cacheItem.downloaded) {		// pinned state
									boolean fileAvailable = false;

									// Make sure file exists before calling it pinned.
									if (cacheAllowed && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										File file = new File(activity.audioCacheService.getCachedPath(cacheItem.fileName));
										fileAvailable = file.exists();
									}

									if (!fileAvailable) {
										activity.audioCacheService.setCached(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileAvailable = false;

									// Make sure file exists before calling it cached.
									if (cacheAllowed && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										File file = new File(activity.audioCacheService.getCachedPath(cacheItem.fileName));
										fileAvailable = file.exists();
									}

									if (fileAvailable)
										activity.audioCacheService.setCached(url, true);
									else				// delete bad value
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);

									changed = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}

			return changed;
		}

		@Override
		protected final void onPostExecute(final Boolean changed) {

			// The list is redrawn only when the task was not cancelled, changed something, and the
			// list view still exists.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	} // class PlaylistCacheTask
}
