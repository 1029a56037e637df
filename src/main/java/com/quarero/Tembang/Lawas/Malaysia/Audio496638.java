/*
 * Runs a single audio playlist screen: a RecyclerView of tracks with play, pause, previous, next,
 * seek, shuffle and repeat controls, plus per-track context actions for ringtones, sharing, track
 * info and cached downloads. Playback goes through a bound AudioService and downloads through a
 * bound AudioCacheService, while Audio496638_PlaylistManager is started to load, expand and save
 * the playlist and answers through local broadcasts handled by PlaylistManagerReceiver. onCreate
 * either builds the playlist straight from resource arrays or starts a load, and onStart binds
 * both services and registers the receivers that onStop later tears down. Much of the logic
 * compares this screen's playlist with the service's playlist through isSamePlaylist, and the
 * controls track the service only when the two match. Shuffle and repeat modes persist in a shared
 * preferences file, and the list scroll position persists in the activity's own preferences.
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

public class Audio496638 extends AndromoActivity
	implements View.OnClickListener,
	PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener
{
	/**
	 * One checker shared by every instance of this activity, built in the static block and used by
	 * isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker;
	private static boolean initialFlag;
	/**
	 * Background colour from onToolbarSwatchReady, applied to the music controls bar when the
	 * swatch supplies one.
	 */
	private int toolbarColor;
	/**
	 * -1 until onCreate fills it from AppNames.getThemeColor; it is then passed to
	 * AppNames.getAppName when share text falls back to the app name.
	 */
	int themeColor;
	/**
	 * Pending ringtone request: 1, 2 or 3 selects ringtone, notification or alarm, and the same
	 * value is used as the runtime permission request code. -1 means nothing is pending.
	 */
	private int permissionRequestCode;
	/**
	 * Despite the name, this holds the playlist index of the chosen track (the context menu item
	 * id), later passed to setAsRingtone as the index. -1 means nothing is pending.
	 */
	private int permissionRequestType;
	private AudioCacheService audioCacheService;
	/**
	 * Last text passed to setTrackTitle, kept even when the view is absent so it survives
	 * recreation and can be compared with the no_track string.
	 */
	private String statusText;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlayerType playerType;
	/**
	 * A single Toast is reused so a new message replaces the one on screen instead of queueing
	 * behind it.
	 */
	private Toast toast;
	/**
	 * Null until serviceConnection delivers the service; onDestroy clears it again. Most control
	 * paths check it before use.
	 */
	private AudioService audioService;
	/**
	 * Tint for play, pause, prev, next and the time and title texts; the shuffle and repeat
	 * indicators use it to show that a mode is on.
	 */
	private int controlColor;
	/**
	 * Tint for inactive shuffle and repeat indicators; applyThemeColor sets it to a contrast of
	 * controlColor when a toolbar theme exists.
	 */
	private int indicatorColor;
	/**
	 * serviceBound is true after onServiceConnected; serviceBinding is true while a bind is in
	 * flight, so onStart does not bind twice and onStop knows to unbind.
	 */
	private boolean serviceBound;
	private boolean serviceBinding;
	/**
	 * These five flags are all set true in the constructor; the first four gate both the context
	 * menu entries and their handlers, and the last keeps or removes the share item in the options
	 * menu.
	 */
	private boolean ringtoneMenuEnabled;
	private boolean notificationMenuEnabled;
	private boolean alarmMenuEnabled;
	private boolean shareMenuEnabled;
	private boolean optionsShareEnabled;
	private LocalBroadcastManager localBroadcastManager;
	private View trackInfoView;
	/**
	 * Saved vertical scroll of the track info dialog, restored after the description is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * Text fields shown by the track info dialog (id 2); they are saved to and restored from the
	 * instance bundle so the dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while the progress dialog (id 3) is up; it is saved as
	 * GettingTrackInfo, so a recreated screen can fetch again.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info task; the progress dialog's cancel listener and onDestroy cancel it.
	 */
	TrackInfoTask currentTask;
	/**
	 * True while the info dialog (id 2) should be showing; its OK and cancel handlers clear it.
	 */
	boolean trackInfoShowing;
	/**
	 * Uri of the last stream whose info fetch failed with a bad page or HTTP status; isNewHtml
	 * compares against it. Being volatile, a write on one thread is seen by reads on another.
	 */
	volatile String lastHtml;
	/**
	 * True when the track resource arrays describe an expandable playlist, which means it comes
	 * from the PlaylistManager service rather than being built in place.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for the first track to play once both the playlist and service are ready; false after a
	 * recreation or a launch from the notification.
	 */
	private boolean autoPlayFirst;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh options item, held only while refreshNeeded keeps it in the menu; showRefreshMenu
	 * and hideRefreshMenu expand and collapse its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh progress should show but the menu item is not created yet;
	 * onCreateOptionsMenu applies it and it is saved across recreation.
	 */
	private boolean progressRunning;
	/**
	 * Whether the refresh item stays in the options menu; true for expandable playlists.
	 */
	private boolean refreshNeeded;
	/**
	 * The playlist this screen shows; it can be the same object as the service's playlist once
	 * onServiceConnected or a receiver hands it over.
	 */
	private Playlist playlist;
	/**
	 * Background task that reconciles cache records with files and playback state; started on
	 * cache connect and cancelled in onStop.
	 */
	private CacheSyncTask cacheTask;
	private AudioCacheApi cacheRecord;
	private boolean cacheBound;
	/**
	 * The four views below are looked up lazily and cached; onStop clears the title and seek bar
	 * references.
	 */
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	/**
	 * Toggled on each blink step so successive runs alternate the current-time view between
	 * visible and invisible.
	 */
	private boolean blinkVisible;
	/**
	 * Handler() binds to the looper of the thread that constructs the activity, the main thread,
	 * so posted dialog work runs there.
	 */
	private final Handler mainHandler;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private int displayRotation;
	/**
	 * Track index requested by the launching intent, -1 when none; it is consumed once by
	 * onServiceConnected or refreshList.
	 */
	private int autoPlayIndex;
	private BlinkController blinker;
	private Runnable progressUpdater;
	private ServiceConnection cacheConnection;
	private ServiceConnection serviceConnection;
	
	static {
		Audio496638.initialFlag = true;
		// Built once per process when the class loads, not per activity instance.
		Audio496638.parentChecker = new AndromoActivity.ParentChecker();
	}
	
	/**
	 * -1 is the "unset" value for themeColor, the permission pair, displayRotation and
	 * autoPlayIndex, and the code checks for it before using each one.
	 */
	public Audio496638() {
		this.themeColor = -1;
		this.permissionRequestCode = -1;
		this.permissionRequestType = -1;
		this.playerType = PlayerType.STREAM;
		this.toast = null;
		this.controlColor = 0xdfffffff;
		this.indicatorColor = 0xdfffffff;
		this.serviceBound = false;
		this.serviceBinding = false;
		this.ringtoneMenuEnabled = true;
		this.notificationMenuEnabled = true;
		this.alarmMenuEnabled = true;
		this.shareMenuEnabled = true;
		this.optionsShareEnabled = true;
		this.blinkVisible = false;
		this.mainHandler = new Handler();
		this.displayRotation = -1;
		this.autoPlayIndex = -1;
		this.serviceConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(final ComponentName name, final IBinder binder) {
				// The binder carries a reference to the service; the code below checks
				// audioService for null before using it, so an empty reference only leaves the
				// controls disabled.
				Audio496638.this.audioService = (AudioService)((ServiceBinder) binder).serviceReference.get();
				Audio496638.this.serviceBound = true;
				// Controls are refreshed at once so the seek bar and title reflect a service that
				// may already be playing.
				Audio496638.this.updateControls();
				// A service paused on this screen's playlist restarts the blinking time display
				// that marks the paused state.
				if (Audio496638.this.audioService != null && Audio496638.this.isPlayingCurrentPlaylist() && Audio496638.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio496638.this.blinker != null) {
					Audio496638.this.blinker.start();
				}
				// Three cases: the service holds a non-empty copy of the same playlist, which is
				// adopted so the list shows the service's current track; the service holds
				// nothing, so this playlist is handed over; or it holds a different playlist,
				// which is left alone.
				if (Audio496638.this.playlist != null && Audio496638.this.audioService != null) {
					final Playlist playlist = Audio496638.this.audioService.getPlaylist();
					if (playlist != null && playlist.size() != 0) {
						if (Audio496638.this.playlist.isSamePlaylist(playlist)) {
							// Adopting the service's instance makes later isSamePlaylist checks
							// and index updates act on one shared object.
							Audio496638.this.playlist = playlist;
							Audio496638.this.audioService.startPosition = 0;
							Audio496638.this.audioService.setAutoStart(false);
							final PlaylistAdapter adapter = (PlaylistAdapter) Audio496638.this.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(playlist);
							}
						}
					}
					else {
						Audio496638.this.audioService.setPlaylist(Audio496638.this.playlist);
						Audio496638.this.audioService.startPosition = 0;
						Audio496638.this.audioService.setAutoStart(false);
					}
					// A requested index wins over autoPlayFirst, and both are cleared so
					// reconnecting later does not start playback again.
					if (Audio496638.this.autoPlayIndex >= 0) {
						Audio496638.this.playTrack(Audio496638.this.autoPlayIndex);
						Audio496638.this.autoPlayIndex = -1;
						Audio496638.this.autoPlayFirst = false;
					}
					else if (Audio496638.this.autoPlayFirst) {
						Audio496638.this.playTrack(0);
						Audio496638.this.autoPlayFirst = false;
					}
				}
				// Indicators are redrawn after the service is known because getPlaylistMode and
				// getRepeatMode can fall back to the playlist or service.
				Audio496638.this.updateShuffleIndicator(Audio496638.this.getPlaylistMode());
				Audio496638.this.updateRepeatIndicator(Audio496638.this.getRepeatMode());
			}
			
			@Override
			public final void onServiceDisconnected(final ComponentName name) {
				Audio496638.this.serviceBound = false;
			}
		};
		this.cacheConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(final ComponentName name, final IBinder binder) {
				// Once the cache service is bound, it is pointed at the shared cache file and this
				// screen's own cache file is merged in before the sync task reads any records.
				Audio496638.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
				Audio496638.this.cacheBound = true;
				Audio496638.this.audioCacheService.setCurrentFile("audio_cache.dat");
				Audio496638.this.audioCacheService.mergeCacheFile("Audio496638_cache.dat");
				Audio496638.this.cacheTask = new CacheSyncTask();
				// owner must be set before execute because doInBackground reads the playlist and
				// both services through it.
				Audio496638.this.cacheTask.owner = Audio496638.this;
				Audio496638.this.cacheTask.execute();
			}
			
			@Override
			public final void onServiceDisconnected(final ComponentName name) {
				Audio496638.this.cacheBound = false;
				// Losing the cache service drops the cached record along with the bound flag.
				Audio496638.this.cacheRecord = null;
			}
		};
		this.blinker = new BlinkController(new Runnable() {
			@Override
			public final void run() {
				// The blink step does nothing until setTimeCurrent or startBlinking has looked up
				// the view.
				if (Audio496638.this.timeCurrentView != null) {
					// INVISIBLE keeps the view's space, so the layout does not jump while
					// blinking.
					Audio496638.this.timeCurrentView.setVisibility((Audio496638.this.blinkVisible ? View.VISIBLE : View.INVISIBLE));
					Audio496638.this.blinkVisible = !Audio496638.this.blinkVisible;
				}
			}
		});
		this.progressUpdater = new Runnable() {
			@Override
			public final void run() {
				// No service means no position to show; returning also stops this updater from
				// rescheduling itself.
				if (Audio496638.this.audioService == null) {
					return;
				}
				// onStop clears seekBar, so a queued run after the screen stops ends here without
				// posting again.
				if (Audio496638.this.seekBar != null) {
					final int position = Audio496638.this.audioService.getPosition();
					// getPosition returns -1 when there is no position; the time then reads 0:00.
					if (position != -1) {
						Audio496638.this.seekBar.setProgress(position);
						Audio496638.this.setTimeCurrent(TimeFormat.format(position));
					}
					else {
						Audio496638.this.seekBar.setProgress(position);
						Audio496638.this.setTimeCurrent("0:00");
					}
					// The updater posts itself every 1000 ms only while playing, so a pause or
					// stop ends the loop until updateControls starts it again.
					if (Audio496638.this.audioService.isPlaying()) {
						Audio496638.this.seekBar.postDelayed(Audio496638.this.progressUpdater, 1000L);
					}
				}
			}
		};
	}
	
	/**
	 * Builds the share text for one item. Example: title "Song", artist "A", no album, year "1999"
	 * gives "Song (A, 1999)"; album "B" alone gives "Song (B)". A remote item appends a space and
	 * its uri, and an empty title falls back to the uri alone.
	 */
	private String describeTrack(final AudioItem item) {
		String s = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				// The parenthesised part is added only when at least one of artist, album or year
				// is non-empty.
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						final String withArtist = details + artist;
						details = hasAlbum ? withArtist + ", " + album : withArtist;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					}
					else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				// For remote items the uri follows the title so the recipient gets a link.
				s = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			}
			else {
				final String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					s = item.uri;
				}
			}
		}
		// The result is always wrapped in the listening_to string, even when the item is null and
		// the argument is empty.
		return this.getString(R.string.listening_to, s);
	}
	
	/**
	 * Second step of the ringtone flow, after write-settings access. It records the pending pair,
	 * then either runs the action directly or goes through the storage permission request, whose
	 * answer arrives in onRequestPermissionsResult under the same request code.
	 */
	private void handleStoragePermission(final int permissionRequestCode, final int permissionRequestType) {
		this.permissionRequestCode = permissionRequestCode;
		this.permissionRequestType = permissionRequestType;
		// Only when the permission is already held does the ringtone action run immediately.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog is shown only when the platform says so; otherwise the system
			// prompt appears directly.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialogInterface, final int which) {
						switch (which) {
							// Only the positive button goes on to the system permission request,
							// and anything else drops the pending request.
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio496638.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio496638.this.permissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								Audio496638.this.permissionRequestCode = -1;
								Audio496638.this.permissionRequestType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						Audio496638.this.permissionRequestCode = -1;
						Audio496638.this.permissionRequestType = -1;
					}
				});
			}
			else {
				// The ringtone kind doubles as the request code, so onRequestPermissionsResult can
				// map it back to a RingtoneManager type.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
			}
		}
		else {
			// Request codes 1, 2 and 3 map to RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION
			// and TYPE_ALARM. Any other code does nothing here but still clears the pending pair.
			switch (permissionRequestCode) {
				case 1: {
					this.setAsRingtone(permissionRequestType, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					this.setAsRingtone(permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					this.setAsRingtone(permissionRequestType, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			// The pair is cleared after running, so a later onActivityResult does not repeat the
			// action.
			this.permissionRequestCode = -1;
			this.permissionRequestType = -1;
		}
	}
	
	/**
	 * Starts the PlaylistManager service to load the saved playlist JSON, accepting a saved copy
	 * no older than maxAgeMillis. Nothing returns here; the screen reacts only to the
	 * PlaylistManager broadcasts registered in onStart.
	 */
	private void startPlaylistLoad(final long maxAgeMillis) {
		final Intent intent = new Intent("com.quarero.Tembang.Lawas.Malaysia.Audio496638.PlaylistManager.action.LOAD", null, this, Audio496638_PlaylistManager.class);
		intent.putExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.FILENAME", "Audio496638_playlist.json");
		intent.putExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}
	
	/**
	 * Receives the info fetch result. It clears the pending task state first, then on the main
	 * handler closes the progress dialog (id 3), fills the dialog fields and shows the info dialog
	 * (id 2).
	 */
	private void showTrackInfo(final AudioItem audioItem, final StreamInfo trackInfo) {
		this.currentTask = null;
		this.pendingTrackItem = null;
		if (this.mainHandler != null) {
			this.mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					Audio496638.this.removeDialog(3);
					String shoutcastText;
					// StreamInfo.empty() is compared by identity. The empty instance and null both
					// mean "no stream statistics", and only the item title is shown.
					if (trackInfo != null && trackInfo != StreamInfo.empty()) {
						final String lineSeparator = System.getProperty("line.separator");
						// When the stream reports a song title, it goes under the item title after
						// a blank line, for example "Radio X", a blank line, then "Tune";
						// otherwise the item title stands alone.
						Audio496638.this.trackInfoTitle = trackInfo.getSongTitle().length() > 0
								? audioItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle()
								: audioItem.title;
						final StringBuilder sb = new StringBuilder();
						String status;
						// online is an int flag; any non-zero value counts as online.
						if (trackInfo.online != 0) {
							status = Audio496638.this.getString(R.string.metadata_status_online);
						}
						else {
							status = Audio496638.this.getString(R.string.metadata_status_offline);
						}
						sb.append(status);
						sb.append(lineSeparator);
						sb.append(Audio496638.this.getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners));
						sb.append(lineSeparator);
						sb.append(Audio496638.this.getString(R.string.metadata_peak_listeners, trackInfo.peakListeners));
						sb.append(lineSeparator);
						sb.append(Audio496638.this.getString(R.string.metadata_max_listeners, trackInfo.maxListeners));
						sb.append(lineSeparator);
						sb.append(Audio496638.this.getString(R.string.metadata_bitrate, trackInfo.bitrate));
						shoutcastText = sb.toString();
					}
					else {
						Audio496638.this.trackInfoTitle = audioItem.title;
						shoutcastText = "";
					}
					Audio496638.this.trackInfoShoutcast = shoutcastText;
					// Artist, album and year are cleared on every call, so onPrepareDialog hides
					// those three sections for this dialog.
					Audio496638.this.trackInfoArtist = "";
					Audio496638.this.trackInfoAlbum = "";
					Audio496638.this.trackInfoYear = "";
					Audio496638.this.trackInfoDescription = audioItem.description;
					// A fresh result starts the description at the top; only a restored dialog
					// uses a saved scroll.
					Audio496638.this.trackInfoScrollY = 0;
					Audio496638.this.trackInfoShowing = true;
					Audio496638.this.showDialog(2);
					Audio496638.this.isNewHtml(audioItem.uri);
				}
			});
		}
	}
	
	/**
	 * SHUFFLE keeps the current icon and tints it with controlColor; SEQUENTIAL and any other
	 * value reset the icon and tint it with indicatorColor, so the tint shows whether shuffle is
	 * on.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
		final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (shuffleMode) {
				case SEQUENTIAL: {
					imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					imageButton.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}
	
	/**
	 * Applies a shuffle mode to the local playlist, to the service's playlist, to the indicator
	 * and to preferences, then shows the optional message.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String s) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// When the service already shares the same order, for example because it holds the
				// same object just shuffled above, it is not shuffled a second time, which would
				// leave the list and playback out of step.
				if (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		this.updateShuffleIndicator(shuffleMode);
		final SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				// Stored as the enum name, which loadPlaylistMode turns back with valueOf; commit
				// writes synchronously.
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}
		// Menu callers pass null, so only the indicator button toggles show a toast.
		if (s != null && s.length() > 0) {
			this.showToast(s);
		}
	}
	
	/**
	 * OFF and unknown values reset the plain repeat icon with indicatorColor; ONE_TRACK swaps to
	 * the repeat-one icon and ALL_TRACKS keeps the plain icon, and both end tinted with
	 * controlColor to show repeat is on.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
		final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
				case OFF: {
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}
	
	/**
	 * Sets the repeat mode on the service and the local playlist, redraws the indicator and
	 * persists the mode name under REPEAT_MODE.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		this.updateRepeatIndicator(repeatMode);
		final SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		if (s != null && s.length() > 0) {
			this.showToast(s);
		}
	}
	
	/**
	 * One click listener serves both buttons and tells them apart by the which argument; the
	 * cancel listener covers back presses and taps outside.
	 */
	private void showConfirmDialog(final String s, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}
	
	private void updatePlayPauseButtons(final boolean playing) {
		// Pause is offered only when the service is playing this screen's playlist; playing
		// something else still shows Play here.
		final boolean showPause = playing && this.isPlayingCurrentPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			}
			else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * True for a non-null uri that differs from the last failed stream uri; a null uri gives
	 * false.
	 */
	private boolean isNewHtml(final String uri) {
		return uri != null && !uri.equals(this.lastHtml);
	}
	
	/**
	 * First step of the ringtone flow on devices that need write-settings access. OK opens the
	 * system screen for this package with request code 50, and onActivityResult continues from
	 * there; any other outcome drops the pending pair.
	 */
	private void requestWriteSettingsPermission(final int permissionRequestCode, final int permissionRequestType) {
		this.permissionRequestCode = permissionRequestCode;
		this.permissionRequestType = permissionRequestType;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialogInterface, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.quarero.Tembang.Lawas.Malaysia"));
						Audio496638.this.startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						Audio496638.this.permissionRequestCode = -1;
						Audio496638.this.permissionRequestType = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialogInterface) {
				Audio496638.this.permissionRequestCode = -1;
				Audio496638.this.permissionRequestType = -1;
			}
		});
	}
	
	/**
	 * Empty or null text is ignored, and the reused Toast means rapid messages replace one
	 * another.
	 */
	private void showToast(final String text) {
		if (text != null && text.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(text);
				this.toast.show();
			}
		}
	}
	
	/**
	 * Passing -1 derives the colour from the toolbar theme's primary colour; without a toolbar
	 * theme controlColor keeps its previous value. indicatorColor starts as controlColor and
	 * becomes its contrast colour when a toolbar theme exists.
	 */
	private void applyThemeColor(int color) {
		if (color == -1) {
			final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				this.controlColor = color;
			}
		}
		else {
			this.controlColor = color;
		}
		this.indicatorColor = this.controlColor;
		final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			this.indicatorColor = ThemeUtils.getContrastColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.controlColor);
		}
		// Each themed view is looked up and tinted only if present in the inflated layout.
		final ImageView playIcon = (ImageView)this.findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseIcon = (ImageView)this.findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView titleText = (TextView)this.findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(this.controlColor);
		}
		final TextView currentTimeText = (TextView)this.findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(this.controlColor);
		}
		final ImageView prevIcon = (ImageView)this.findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextIcon = (ImageView)this.findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffleIcon = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatIcon = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView totalTimeText = (TextView)this.findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(this.controlColor);
		}
	}
	
	/**
	 * Checks run in this order: storage mounted, playlist present, valid index, not a live stream,
	 * then telephony for TYPE_RINGTONE only. Each failure shows its own long toast, and only a pass
	 * starts SetRingtoneService.
	 */
	private void setAsRingtone(final int index, final int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (this.playlist != null) {
				AudioItem item;
				if (this.playlist.isValidIndex(index)) {
					item = this.playlist.getItem(index);
				}
				else {
					item = null;
				}
				if (item != null) {
					// Live streams cannot be saved as a sound, and the toast names the requested
					// sound type.
					if (item.type.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						// The item, the playlist folder and the type go to SetRingtoneService,
						// which does the work in its own process flow.
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.quarero.Tembang.Lawas.Malaysia.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.quarero.Tembang.Lawas.Malaysia.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.quarero.Tembang.Lawas.Malaysia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						this.startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Looks the view up once and caches it; a missing view makes the call a no-op.
	 */
	private void setTimeTotal(final String s) {
		if (this.timeTotalView == null) {
			this.timeTotalView = (TextView)this.findViewById(R.id.time_total);
		}
		if (this.timeTotalView != null) {
			this.timeTotalView.setText(s);
		}
	}
	
	/**
	 * Starts playback of one track: it moves the playlist's current index, then, when the adapter
	 * has that row and the service exists, hands the playlist over and sends the play action with
	 * the index.
	 */
	private void playTrack(final int trackIndex) {
		if (this.playlist != null) {
			// The index is moved even when playback cannot start, so the list still marks the
			// chosen row.
			this.playlist.setCurrentIndex(trackIndex);
		}
		final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		if (((playlistAdapter != null) ? playlistAdapter.getItem(trackIndex) : null) != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startPosition = 0;
			this.audioService.setAutoStart(false);
			final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.TRACK_INDEX", trackIndex);
			this.startService(intent);
			// Clearing the cached title view makes updateControls refresh the title from the
			// service's now-playing text.
			this.trackTitleView = null;
			if (!this.serviceBound) {
				this.serviceBinding = true;
				// First start with no binding yet: bind with BIND_AUTO_CREATE. The
				// controls are refreshed in onServiceConnected instead of here.
				this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				this.updateControls();
			}
		}
	}
	
	private void setTimeCurrent(final String s) {
		if (this.timeCurrentView == null) {
			this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
		}
		if (this.timeCurrentView != null) {
			this.timeCurrentView.setText(s);
		}
	}
	
	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	
	private String getRingtoneTypeName(final int ringtoneType) {
		int resId = 0;
		switch (ringtoneType) {
			default: {
				// Only the three RingtoneManager types are accepted. Any other value throws
				// IllegalArgumentException, including when called to build an error toast.
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
			}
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
		}
		return this.getString(resId);
	}
	
	/**
	 * Records the text before touching the view, so statusText stays accurate for saving and
	 * comparison even when the view is missing.
	 */
	private void setTrackTitle(final String statusText) {
		this.statusText = statusText;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(statusText);
		}
	}
	
	/**
	 * Asks the PlaylistManager service to rebuild the playlist from the track resource arrays and
	 * save it afterwards. The bare expander set as current playlist carries name, modes and owner;
	 * the refresh progress stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides
	 * it.
	 */
	private void expandPlaylist() {
		// The application context is used for the intent's target.
		final Intent intent = new Intent("com.quarero.Tembang.Lawas.Malaysia.Audio496638.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio496638_PlaylistManager.class);
		final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.name = "Audio496638/playlist_931864_245788_496638";
		playlistExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		playlistExpander.shuffleMode = this.getPlaylistMode();
		playlistExpander.repeatMode = this.getRepeatMode();
		playlistExpander.ownerClassName = this.getClass().getName();
		Audio496638_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio496638_track_files);
		intent.putExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio496638_track_titles);
		intent.putExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio496638_track_descriptions);
		intent.putExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio496638_track_types);
		intent.putExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.FILENAME", "Audio496638_playlist.json");
		intent.putExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.showRefreshMenu();
	}
	
	/**
	 * Attaches an adapter on first call or swaps the playlist into the existing one, restores the
	 * saved scroll, then handles any pending auto-play.
	 */
	private void refreshList() {
		if (this.recyclerView == null) {
			return;
		}
		if (this.recyclerView.getAdapter() == null) {
			// The activity serves as the adapter's context, click listener and context menu
			// listener.
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio496638));
		}
		else {
			final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(this.playlist);
			}
		}
		this.restoreListPosition();
		if (this.playlist != null && this.audioService != null) {
			if (this.autoPlayIndex >= 0) {
				final boolean same = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				// Auto-play starts only when the service is stopped or paused on another playlist;
				// a playing service, or one paused on this playlist, is not interrupted. Example:
				// launched with AutoPlayTrack 3 while paused on this playlist, nothing plays and
				// the index is still cleared.
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !same)) {
					this.playTrack(this.autoPlayIndex);
				}
				this.autoPlayIndex = -1;
			}
			else {
				// Without a requested index or autoPlayFirst there is nothing to do, and the flags
				// stay as they are.
				if (!this.autoPlayFirst) {
					return;
				}
				final boolean same = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !same)) {
					this.playTrack(0);
				}
			}
			// Reached only when both playlist and service exist, so an early call before binding
			// leaves autoPlayFirst for onServiceConnected.
			this.autoPlayFirst = false;
		}
	}
	
	/**
	 * One private preferences file, named for the audio activity, holds the PLAYLIST_MODE and
	 * REPEAT_MODE keys.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.quarero.Tembang.Lawas.Malaysia.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * Because loadRepeatMode defaults to OFF whenever preferences exist, the playlist and service
	 * fallbacks are reached only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = this.loadRepeatMode();
		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			}
			else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	
	/**
	 * Same fallback order as getRepeatMode: stored value, then the playlist, then the service,
	 * then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = this.loadPlaylistMode();
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			}
			else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		final SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			// valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
			// constant name.
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
	}
	
	private Playlist.ShuffleMode loadPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;
		final SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			// valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode
			// constant name.
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}
	
	/**
	 * Scrolls to the saved first fully visible row, or row 0 when none was saved.
	 */
	private void restoreListPosition() {
		final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			final int index = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(index);
			}
		}
	}
	
	private void saveListPosition() {
		if (this.layoutManager != null) {
			int firstCompletelyVisibleItemPosition;
			// NO_POSITION means no row is fully visible, and 0 is stored instead. The position lives
			// in this activity's private preferences, not in the shared file used for the modes.
			if ((firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == RecyclerView.NO_POSITION) {
				firstCompletelyVisibleItemPosition = 0;
			}
			final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				final SharedPreferences.Editor edit = preferences.edit();
				if (edit != null) {
					edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
					if (this.playlist != null) {
						// The playback state name and current track index are written alongside
						// the scroll position in the same commit.
						edit.putString("playerState", this.playlist.playbackState.name());
						edit.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}
	
	/**
	 * Central gate used by the controls, the broadcast receiver and the context actions: true only
	 * when the service exists and holds the same playlist as this screen.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}
	
	private boolean canWriteSettings() {
		// Before API 23 (M) there is no runtime check for writing system settings, so it counts as
		// allowed.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}
	
	private boolean hasTelephony() {
		final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE reports
		// a device without it.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Only the MEDIA_MOUNTED state counts; read-only mounts do not.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	private void showRefreshMenu() {
		// Expanding the refresh item's action view is how the progress is shown.
		boolean progressRunning;
		if (this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			progressRunning = false;
		}
		else {
			// The menu item is not there yet; start the progress once it is created.
			progressRunning = true;
		}
		this.progressRunning = progressRunning;
	}
	
	/**
	 * Collapses the progress and also clears any pending request made before the menu existed.
	 */
	private void hideRefreshMenu() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.progressRunning = false;
	}
	
	/**
	 * Syncs the service's playlist state into a freshly loaded playlist and hands it to the service.
	 */
	private void syncWithServicePlaylist(final Playlist loaded) {
		if (this.audioService != null && loaded != null) {
			final Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Requires a non-null loaded playlist and a bound service; if the service has no
				// playlist, the loaded one is handed over with no state copied.
				Playlist.prepare();
				// When the service's playlist equals this screen's current one, index remapping is
				// skipped and only the playback state is copied.
				if (!servicePlaylist.isEqualTo(this.playlist)) {
					// A service playing a different playlist keeps it: the method returns without
					// handing over the loaded one.
					if (!servicePlaylist.isSamePlaylist(loaded)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's current index is reused only if the loaded playlist has the track
					// the service reports as current at that index. Otherwise the current item is
					// looked up in the loaded playlist, first as an item and then by uri. -1 means no
					// match, and then the loaded playlist's current index is left alone.
					if (index == -1 || !AudioItem.areSame(loaded.getItem(index), this.audioService.getCurrentItem())) {
						final AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							index = loaded.indexOf(currentItem);
							if (index == -1) {
								index = loaded.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// Example: the service reports index 4, but the loaded playlist has another
					// track there; the current item is found at 7, so 7 becomes the loaded
					// playlist's current index.
					if (loaded.isValidIndex(index)) {
						loaded.setCurrentIndex(index);
					}
				}
				// The loaded playlist takes the service's playback state so the list shows it as
				// playing or paused.
				loaded.playbackState = this.audioService.getPlaybackState();
			}
			this.audioService.setPlaylist(loaded);
			this.audioService.startPosition = 0;
		}
	}
	
	/**
	 * Rebuilds the control bar from the service. With the service playing this playlist, it
	 * enables seeking, sets the maximum, times and title, and restarts the progress loop;
	 * otherwise everything resets to a disabled 0:00 state with the no_track title.
	 */
	private void updateControls() {
		// The seek bar is looked up on every call because onStop clears the field.
		this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.isPrepared()) {
					this.seekBar.setMax(this.audioService.getDuration());
					// The title is taken from the service only when no title view is cached,
					// nothing was set yet, or the screen shows no_track, so an error text set
					// earlier stays visible.
					if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}
					final int position = this.audioService.getPosition();
					if (position != -1) {
						this.seekBar.setProgress(position);
						this.setTimeCurrent(TimeFormat.format(position));
					}
					else {
						this.seekBar.setProgress(0);
						this.setTimeCurrent("0:00");
					}
					final int duration = this.audioService.getDuration();
					// A duration of -1 means unknown and shows as 0:00.
					this.setTimeTotal((duration != -1) ? TimeFormat.format(duration) : "0:00");
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				}
				else {
					this.seekBar.setProgress(0);
				}
				// The listener is replaced on each call; only user drags seek the service, and
				// only when this playlist is the one playing, though the time text always follows
				// the thumb.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(final SeekBar seekBar, final int seekPosition, final boolean fromUser) {
						if (fromUser && Audio496638.this.audioService != null) {
							if (Audio496638.this.isPlayingCurrentPlaylist()) {
								Audio496638.this.audioService.seekTo(seekPosition);
							}
							Audio496638.this.setTimeCurrent(TimeFormat.format(seekPosition));
						}
					}
					
					@Override
					public final void onStartTrackingTouch(final SeekBar seekBar) {
					}
					
					@Override
					public final void onStopTrackingTouch(final SeekBar seekBar) {
					}
				});
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			}
			else {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.updatePlayPauseButtons(false);
				this.setTimeCurrent("0:00");
				this.setTimeTotal("0:00");
				this.setTrackTitle(this.getString(R.string.no_track));
				// Despite its name, startBlinking stops the blinker and leaves the time view
				// visible.
				this.startBlinking();
				// Redrawing the list clears any playing marks once this playlist is no longer the
				// service's.
				final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * The static setter hands the playlist to the PlaylistManager before the SAVE intent starts,
	 * so the service saves this object to the JSON file.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.quarero.Tembang.Lawas.Malaysia.Audio496638.PlaylistManager.action.SAVE", null, this, Audio496638_PlaylistManager.class);
		intent.putExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.FILENAME", "Audio496638_playlist.json");
		Audio496638_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}
	
	/**
	 * Stops blinking and forces the time visible; it does nothing until the time view has been
	 * looked up.
	 */
	private void startBlinking() {
		if (this.blinker != null && this.timeCurrentView != null) {
			this.blinker.stop();
			this.timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public final void onItemClick(final int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
		this.playTrack(position);
		getEventName();
		this.getActivityTitleForAnalytics();
	}
	
	/**
	 * Each menu entry uses its group id for the action and the row position as its item id, and
	 * onContextItemSelected decodes both. The menu stays empty for an invalid position.
	 */
	@Override
	public final void onCreateContextMenu(final ContextMenu contextMenu, final int position) {
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			final AudioItem item = this.playlist.getItem(position);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only when the flag is on and the device reports
			// telephony, matching the check in setAsRingtone.
			if (this.ringtoneMenuEnabled && this.hasTelephony()) {
				contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationMenuEnabled) {
				contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmMenuEnabled) {
				contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareMenuEnabled) {
				contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio496638_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		// The reachability check receives this activity and the "material" argument.
		return Audio496638.parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/**
	 * Request code 50 comes from requestWriteSettingsPermission. If access is now granted and the
	 * pending pair is intact, the flow moves on to the storage permission step; otherwise the pair
	 * is dropped.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.permissionRequestCode != -1 && this.permissionRequestType != -1) {
					this.handleStoragePermission(this.permissionRequestCode, this.permissionRequestType);
				}
			}
			else {
				this.permissionRequestCode = -1;
				this.permissionRequestType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onClick(final View view) {
		if (view != null) {
			final int id = view.getId();
			// Play hands this screen's playlist to the service and starts the track at the
			// playlist's current index, or index 0 without a playlist, with player type 0.
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startPosition = 0;
					final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					int trackIndex;
					if (this.playlist != null) {
						trackIndex = this.playlist.getCurrentIndex();
					}
					else {
						trackIndex = 0;
					}
					intent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.PLAYER_TYPE", 0);
					this.startService(intent);
					getEventName();
					this.getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				// With the service playing this playlist, previous and next go to the service;
				// otherwise only the local current index moves and the list is redrawn, without
				// starting playback.
				if (this.isPlayingCurrentPlaylist()) {
					this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
				}
				else if (this.playlist != null) {
					this.playlist.previous();
					final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (this.isPlayingCurrentPlaylist()) {
					this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				}
				else if (this.playlist != null) {
					this.playlist.advance(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not the
				// playlist field.
				if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				}
				else {
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				final Playlist.RepeatMode repeatMode = this.getRepeatMode();
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at
				// each step.
				switch (repeatMode) {
					case OFF: {
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Decodes context actions by group id, with the item id holding the playlist index. Groups 1
	 * to 4 and 6 match onCreateContextMenu, and groups 11 to 19 handle download, cache and
	 * playback actions for a single row.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		final int itemId = menuItem.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(menuItem);
		}
		final int groupId = menuItem.getGroupId();
		// Track info stores the item and shows the progress dialog; onPrepareDialog for id 3 then
		// starts the actual fetch.
		if (groupId == 6) {
			if (this.playlist != null) {
				final AudioItem item = this.playlist.getItem(itemId);
				if (item != null) {
					this.pendingTrackItem = item;
					this.showDialog(3);
				}
			}
			return true;
		}
		switch (groupId) {
			case 1: {
				if (this.ringtoneMenuEnabled) {
					// Groups 1 to 3 need write-settings access first, then storage permission,
					// before setAsRingtone runs with the same kind and index.
					if (this.canWriteSettings()) {
						this.handleStoragePermission(1, itemId);
					}
					else {
						this.requestWriteSettingsPermission(1, itemId);
					}
				}
				return true;
			}
			case 2: {
				if (this.notificationMenuEnabled) {
					if (this.canWriteSettings()) {
						this.handleStoragePermission(2, itemId);
					}
					else {
						this.requestWriteSettingsPermission(2, itemId);
					}
				}
				return true;
			}
			case 3: {
				if (this.alarmMenuEnabled) {
					if (this.canWriteSettings()) {
						this.handleStoragePermission(3, itemId);
					}
					else {
						this.requestWriteSettingsPermission(3, itemId);
					}
				}
				return true;
			}
			case 4: {
				if (this.shareMenuEnabled) {
					Intent intent = null;
					if (this.playlist != null) {
						final AudioItem item = this.playlist.getItem(itemId);
						if (item != null) {
							String shareText;
							// An empty description falls back to a listening_to message naming the
							// app.
							if ((shareText = this.describeTrack(item)).length() == 0) {
								shareText = this.getString(R.string.listening_to, AppNames.getAppName(this, this.themeColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						this.startActivity(intent);
					}
				}
				return true;
			}
			// Download then play: the play PendingIntent carries the track index, playlist id,
			// manager prefix, title and a PendingIntent that reloads the playlist. The cache
			// service fires it when the download allows autoplay.
			case 11: {
				if (this.playlist != null) {
					final AudioItem item = this.playlist.getItem(itemId);
					if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
						// RequestCodes.next gives each PendingIntent its own request code, so the
						// play and load intents for different tracks are not merged into one
						// PendingIntent.
						final int requestCode = RequestCodes.next();
						final Playlist currentPlaylist = this.playlist;
						final String title = item.title;
						final Intent playIntent = new Intent("com.quarero.Tembang.Lawas.Malaysia.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.PLAYLIST_MANAGER_PREFIX", Audio496638_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.TITLE", title);
						}
						final Intent loadIntent = Audio496638_PlaylistManager.createLoadIntent(this, "Audio496638_playlist.json");
						playIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null) {
							// The bound cache service is called directly; without a binding, the
							// same request goes through a DOWNLOAD intent to start the service.
							if (this.audioCacheService != null) {
								this.audioCacheService.downloadFile(item.uri, false, true, playPendingIntent);
							}
							else {
								final Intent downloadIntent = new Intent("com.quarero.Tembang.Lawas.Malaysia.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.AUTOPLAY_INTENT", playPendingIntent);
								this.startService(downloadIntent);
							}
							getEventName();
							this.getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				return true;
			}
			// Plain download with autoplay off, again only for cacheable, non-live items.
			case 12: {
				if (this.playlist != null) {
					final AudioItem item = this.playlist.getItem(itemId);
					if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
						if (this.audioCacheService != null) {
							this.audioCacheService.downloadFile(item.uri);
						}
						else {
							final Intent downloadIntent = new Intent("com.quarero.Tembang.Lawas.Malaysia.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.FROM_URI", item.uri);
							downloadIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.AUTOPLAY", false);
							this.startService(downloadIntent);
						}
					}
				}
				return true;
			}
			// Cancelling needs the bound cache service; without it the action is dropped.
			case 13: {
				if (this.playlist != null && this.audioCacheService != null) {
					final AudioItem item = this.playlist.getItem(itemId);
					if (item != null) {
						this.audioCacheService.cancelDownload(item.uri);
					}
				}
				return true;
			}
			case 14:
			case 15: {
				this.playTrack(itemId);
				getEventName();
				this.getActivityTitleForAnalytics();
				return true;
			}
			case 16: {
				// Pause and stop act only when the chosen row is the current track of the playlist
				// the service holds.
				if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
					this.audioService.startPosition = 0;
					this.audioService.setAutoStart(false);
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
				return true;
			}
			case 17: {
				if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
					this.audioService.startPosition = 0;
					this.audioService.setAutoStart(false);
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				return true;
			}
			case 18: {
				// Restart: for the current playing track it seeks to 0 and resets cached progress;
				// for any other row only the cached progress resets, which needs the cache
				// service. The list redraws only if something changed.
				if (this.audioService != null && this.playlist != null) {
					boolean changed = false;
					if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
						this.audioService.startPosition = 0;
						this.audioService.setAutoStart(false);
						this.audioService.seekTo(0);
						if (this.audioCacheService != null) {
							this.audioCacheService.setProgress(this.playlist.uriAt(itemId), 0);
						}
						changed = true;
					}
					else if (this.audioCacheService != null) {
						this.audioCacheService.setProgress(this.playlist.uriAt(itemId), 0);
						changed = true;
					}
					if (changed) {
						final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			}
			// Deletes the cached file, directly or through a DELETE intent when unbound.
			case 19: {
				if (this.playlist != null) {
					final AudioItem item = this.playlist.getItem(itemId);
					if (item != null) {
						if (this.audioCacheService != null) {
							this.audioCacheService.deleteCachedFile(item.uri);
						}
						else {
							final Intent deleteIntent = new Intent("com.quarero.Tembang.Lawas.Malaysia.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.FROM_URI", item.uri);
							this.startService(deleteIntent);
						}
					}
				}
				return true;
			}
			default: {
				return super.onContextItemSelected(menuItem);
			}
		}
	}
	
	@Override
	public void onCreate(final Bundle bundle) {
		super.onCreate(bundle);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio496638_activity_title);
		final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated layout keeps the id of its own root view.
			viewStub.setInflatedId(View.NO_ID);
			// If inflation yields nothing, the stub is hidden so it takes no space.
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		final ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		// recyclerView is used without a null check here and in several methods, so the layout
		// must contain R.id.recycler.
		this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.themeColor == -1) {
			this.themeColor = AppNames.getThemeColor(this);
		}
		boolean gettingTrackInfo;
		// A recreated screen restores dialog state, status text and the refresh flags; a pending
		// track info item means a fetch was in progress.
		if (bundle != null) {
			this.trackInfoShowing = bundle.getBoolean("ShowingTrackInfo");
			this.lastHtml = bundle.getString("LastBad7Html");
			this.pendingTrackItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
			gettingTrackInfo = (this.pendingTrackItem != null);
			this.trackInfoTitle = bundle.getString("TrackInfoTitle");
			this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			this.trackInfoArtist = bundle.getString("TrackInfoArtist");
			this.trackInfoYear = bundle.getString("TrackInfoYear");
			this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			this.trackInfoDescription = bundle.getString("TrackInfoDescription");
			this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			this.statusText = bundle.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			this.progressRunning = bundle.getBoolean("StartProgressWhenActionReady");
			this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
			this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		else {
			gettingTrackInfo = false;
		}
		final Intent intent = this.getIntent();
		boolean fromNotification;
		if (intent != null) {
			// -1 means the launching intent asked for no specific track. A recreated screen does
			// not start the requested track again.
			this.autoPlayIndex = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		else {
			fromNotification = false;
		}
		boolean autoPlayFirst = true;
		// Recreation and notification launches do not auto-play the first track, so an existing
		// session is not replaced.
		if (bundle != null || fromNotification) {
			autoPlayFirst = false;
		}
		this.autoPlayFirst = autoPlayFirst;
		// If the PlaylistManager is already loading or expanding, no new request starts; the
		// screen waits for its broadcast.
		if (!Audio496638_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio496638_track_types, R.array.Audio496638_track_files);
			if (this.playlistExpandable) {
				this.refreshNeeded = true;
				long maxAge;
				// Max age 0 is used while track info is showing or pending, and otherwise
				// 86,400,000 ms, which is 24 × 60 × 60 × 1000, one day.
				if (this.trackInfoShowing || gettingTrackInfo) {
					maxAge = 0L;
				}
				else {
					maxAge = 86400000L;
				}
				this.startPlaylistLoad(maxAge);
			}
			else {
				// A non-expandable playlist is built in place from the four resource arrays and
				// shown at once, with no service round trip.
				final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.name = "Audio496638/playlist_931864_245788_496638";
				final Playlist.PlaylistExpander expander = playlistExpander.withResources(this, R.array.Audio496638_track_files, R.array.Audio496638_track_titles, R.array.Audio496638_track_descriptions, R.array.Audio496638_track_types);
				expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				expander.shuffleMode = this.getPlaylistMode();
				expander.repeatMode = this.getRepeatMode();
				expander.ownerClassName = this.getClass().getName();
				this.playlist = expander.build();
				this.refreshList();
			}
		}
		else {
			if (bundle == null) {
				// Only a fresh start recomputes expandability; a recreated screen keeps the values
				// restored from the bundle.
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio496638_track_types, R.array.Audio496638_track_files);
				this.refreshNeeded = this.playlistExpandable;
			}
			if (Audio496638_PlaylistManager.isExpanding(this)) {
				this.showRefreshMenu();
			}
		}
		// The volume keys adjust playback volume on this screen.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
		// The current rotation is recorded when the display is available.
		final Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			this.displayRotation = defaultDisplay.getRotation();
		}
		// Initial tint uses the toolbar theme; onToolbarSwatchReady may replace it later.
		this.applyThemeColor(-1);
	}
	
	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
			default: {
				return super.onCreateDialog(id);
			}
			case 2: {
				// The inflated view is kept in trackInfoView because onPrepareDialog and
				// onSaveInstanceState look up its children.
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialogInterface, final int which) {
						// OK and cancel both clear trackInfoShowing so a recreated screen does not
						// reopen the dialog.
						Audio496638.this.trackInfoShowing = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						Audio496638.this.trackInfoShowing = false;
					}
				}).create();
			}
			case 3: {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the running info task and forgets the
				// pending item; with no task running, cancel leaves that state alone.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						if (Audio496638.this.currentTask != null) {
							Audio496638.this.currentTask.cancel(true);
							Audio496638.this.currentTask = null;
							Audio496638.this.pendingTrackItem = null;
							Audio496638.this.removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.optionsShareEnabled) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh item stays only when a refresh is possible, and a progress request made
		// before the menu existed is applied now.
		if (this.refreshNeeded) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressRunning) {
				this.showRefreshMenu();
			}
		}
		else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The menu is passed to the base class through its three-argument overload.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public void onDestroy() {
		// A running info task is cancelled so its callback does not reach a destroyed screen.
		if (this.currentTask != null) {
			this.currentTask.cancel(true);
			this.currentTask = null;
		}
		this.pendingTrackItem = null;
		this.audioService = null;
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		boolean handled;
		switch (menuItem.getItemId()) {
			default: {
				handled = false;
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			// Share text prefers the service's now-playing text, skipping the no_track
			// placeholder, and appends the uri of a remote current item; without a prepared
			// service it describes the playlist's current item, and the app name is the last
			// fallback.
			case R.id.share: {
				String s = "";
				if (this.audioService != null && this.audioService.isPrepared()) {
					final String nowPlaying = this.audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
						s = this.getString(R.string.listening_to, nowPlaying);
					}
					final AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (s.length() > 0) {
							s = s + " ";
						}
						s = s + currentItem.uri;
					}
				}
				else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					s = this.describeTrack(this.playlist.getCurrentItem());
				}
				String shareText = s;
				if (s.length() == 0) {
					shareText = this.getString(R.string.listening_to, AppNames.getAppName(this, this.themeColor));
				}
				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				this.startActivity(intent);
				handled = true;
				break;
			}
			// Repeat items count as handled only when a playlist exists; otherwise the base class
			// gets the item.
			case R.id.repeat_mode_all: {
				handled = false;
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				handled = false;
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				handled = false;
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			// Shuffle items apply the mode but return not handled, so the base class also receives
			// them.
			case R.id.shuffle_mode_off: {
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.stop: {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				handled = true;
				break;
			}
			// The scroll position is saved before expanding so refreshList can restore it when the
			// new playlist arrives.
			case R.id.refresh: {
				this.saveListPosition();
				this.expandPlaylist();
				getEventName();
				this.getActivityTitleForAnalytics();
				handled = true;
				break;
			}
		}
		return handled || super.onOptionsItemSelected(menuItem);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Saving here keeps the scroll position and current track across leaving the screen.
		this.saveListPosition();
		this.retainingInstance = false;
	}
	
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2 fills the info view from the trackInfo fields; dialog 3, the progress dialog,
		// starts the fetch for pendingTrackItem.
		if (id == 2) {
			// Each section is hidden (GONE) when its text is null or empty. The title instead
			// falls back to track_has_no_title.
			if (this.trackInfoShowing && this.trackInfoView != null) {
				final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					String s;
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						s = this.trackInfoTitle;
					}
					else {
						s = this.getString(R.string.track_has_no_title);
					}
					titleText.setText(s);
				}
				final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Scrolling is posted so it runs after the new description text has
							// been laid out.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Audio496638.this.trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			final AudioItem item = this.pendingTrackItem;
			if (item != null) {
				// Live streams fetch station info over the network unless this uri already failed,
				// in which case the dialog shows the title alone without a request.
				if (item.type.isLiveStream()) {
					if (this.isNewHtml(item.uri)) {
						this.pendingTrackItem = item;
						(this.currentTask = new RemoteTrackInfoTask(new RemoteTrackInfoTask.ExpansionCallback() {
							@Override
							public final void onTrackInfo(final StreamInfo trackInfo) {
								Audio496638.this.showTrackInfo(item, trackInfo);
							}

							@Override
							public final void onError(final String uri, final int errorCode) {
								// A stream whose server answered with an error or an unusable page
								// is not asked again.
								if (errorCode == RemoteTrackInfoTask.ERROR_BAD_PAGE || errorCode == RemoteTrackInfoTask.ERROR_HTTP_STATUS) {
									Audio496638.this.lastHtml = uri;
								}
							}
						})).execute(new String[] { item.uri });
					}
					else {
						this.showTrackInfo(item, StreamInfo.empty());
					}
				}
				else {
					this.pendingTrackItem = item;
					// For files and assets, the metadata result is not used: the dialog shows the
					// item's own title and description.
					final MetadataCallback taskListener = new MetadataCallback() {
						@Override
						public final void onMetadata(final TrackInfo trackInfo) {
							Audio496638.this.showTrackInfo(item, StreamInfo.empty());
						}
					};
					if (item.isAsset()) {
						final AssetTrackInfoTask assetTask = new AssetTrackInfoTask(taskListener);
						this.currentTask = assetTask;
						try {
							final String uri = item.uri;
							final String folder = this.playlist.folder;
							// Asset path is folder plus uri. Example: folder "audio" and uri
							// "a.mp3" give "audio/a.mp3"; a null or empty folder gives "a.mp3".
							final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
						}
						catch (IOException e) {
							e.printStackTrace();
							this.currentTask = null;
							this.pendingTrackItem = null;
							if (this.mainHandler != null) {
								this.mainHandler.post(new Runnable() {
									@Override
									public final void run() {
										Audio496638.this.removeDialog(3);
									}
								});
							}
						}
					}
					else {
						(this.currentTask = new FileTrackInfoTask(taskListener)).execute(new String[] { item.uri });
					}
				}
			}
			else if (this.mainHandler != null) {
				// With no pending item, for example a dialog restored without one, the progress
				// dialog is closed at once.
				this.mainHandler.post(new Runnable() {
					@Override
					public final void run() {
						Audio496638.this.removeDialog(3);
					}
				});
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			final SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				// Check marks follow the stored modes each time the menu is shown.
				final MenuItem shuffleModeItem = shuffleMenu.findItem((this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}
		final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			final SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				final Playlist.RepeatMode repeatMode = this.getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK: {
						itemId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						itemId = R.id.repeat_mode_all;
						break;
					}
				}
				final MenuItem repeatModeItem = repeatMenu.findItem(itemId);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Request codes 1 to 3 are the ringtone kinds passed to requestPermissions. A grant runs
	 * setAsRingtone with the saved index, a denial does nothing, and the pending pair is always
	 * cleared, even for other codes.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsRingtone(this.permissionRequestType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsRingtone(this.permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsRingtone(this.permissionRequestType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
		}
		this.permissionRequestCode = -1;
		this.permissionRequestType = -1;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to the screen, a playlist the manager left EXPANDED is expanded again, and a
		// SAVED one is reloaded with the one-day max age.
		if (this.playlistExpandable) {
			AdHelper.refresh();
			final PlaylistStatus readStatus = Audio496638_PlaylistManager.readStatus(this);
			if (readStatus == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			}
			else if (readStatus == PlaylistStatus.SAVED) {
				this.startPlaylistLoad(86400000L);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(final Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(final Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// The pending item is saved only while a fetch is in progress, so onCreate can tell
		// whether one was running.
		if (this.pendingTrackItem != null) {
			bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
		}
		bundle.putString("LastBad7Html", this.lastHtml);
		bundle.putBoolean("ShowingTrackInfo", this.trackInfoShowing);
		// The scroll offset is read from the live view only while the info dialog shows; otherwise
		// no TrackInfoScrollY is written.
		if (this.trackInfoShowing && this.trackInfoView != null) {
			final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", this.trackInfoTitle);
		bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
		bundle.putString("TrackInfoArtist", this.trackInfoArtist);
		bundle.putString("TrackInfoYear", this.trackInfoYear);
		bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", this.trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", this.progressRunning);
		bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
		bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		bundle.putString("StatusText", this.statusText);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Player type is refreshed from preferences on each start.
		this.playerType = PodcastPreferences.getPlayerType(this);
		// serviceBinding blocks a second bind while the first is still connecting; the START
		// intent carries player type 0.
		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			final Intent intent = new Intent("com.quarero.Tembang.Lawas.Malaysia.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!this.cacheBound) {
			this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only if its field is null; onStop unregisters and nulls
		// them, so each start and stop pair registers once.
		if (this.audioServiceReceiver == null) {
			final IntentFilter audioServiceFilter = new IntentFilter("com.quarero.Tembang.Lawas.Malaysia.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.quarero.Tembang.Lawas.Malaysia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.quarero.Tembang.Lawas.Malaysia.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.quarero.Tembang.Lawas.Malaysia.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.quarero.Tembang.Lawas.Malaysia.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioServiceFilter);
			}
		}
		if (this.setRingtoneReceiver == null) {
			final IntentFilter ringtoneFilter = new IntentFilter("com.quarero.Tembang.Lawas.Malaysia.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.quarero.Tembang.Lawas.Malaysia.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
			}
		}
		if (this.playlistManagerReceiver == null) {
			final IntentFilter playlistManagerFilter = new IntentFilter("com.quarero.Tembang.Lawas.Malaysia.Audio496638.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.quarero.Tembang.Lawas.Malaysia.Audio496638.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.quarero.Tembang.Lawas.Malaysia.Audio496638.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.quarero.Tembang.Lawas.Malaysia.Audio496638.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.quarero.Tembang.Lawas.Malaysia.Audio496638.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistManagerFilter);
			}
		}
		// Controls start in their reset state until onServiceConnected refreshes them.
		this.updateControls();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// The playlist is saved on stop unless the manager is already saving or expanding.
		if (this.playlistExpandable && !Audio496638_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}
		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}
		// unbindService throws IllegalArgumentException for a connection that was never bound, so
		// the flags guard the call.
		if (this.serviceBound || this.serviceBinding) {
			this.unbindService(this.serviceConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (this.cacheBound) {
			this.unbindService(this.cacheConnection);
			this.cacheBound = false;
		}
		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		// Clearing seekBar ends the progress loop, whose next run returns without reposting, and
		// forces fresh lookups on the next start.
		this.trackTitleView = null;
		this.seekBar = null;
		this.hideRefreshMenu();
	}
	
	@Override
	protected void onToolbarSwatchReady(final int backgroundColor, final int foregroundColor) {
		// -1 means the swatch gave no background; only a real colour is applied to the controls
		// bar.
		if (backgroundColor != -1) {
			this.toolbarColor = backgroundColor;
			final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		// The foreground colour from the swatch becomes the control tint.
		this.applyThemeColor(foregroundColor);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}
	
	/**
	 * Listens for AudioService broadcasts and ignores all of them while the service holds another
	 * playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!Audio496638.this.isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.quarero.Tembang.Lawas.Malaysia.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.quarero.Tembang.Lawas.Malaysia.extra.STATE");
				intent.getIntExtra("com.quarero.Tembang.Lawas.Malaysia.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is null or not a PlaybackState name.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Stopped: {
						if (Audio496638.this.seekBar == null) {
							Audio496638.this.seekBar = (SeekBar)Audio496638.this.findViewById(R.id.seekbar);
						}
						if (Audio496638.this.seekBar != null) {
							Audio496638.this.seekBar.setProgress(0);
						}
						Audio496638.this.setTimeCurrent("0:00");
						Audio496638.this.updatePlayPauseButtons(false);
						Audio496638.this.startBlinking();
						// Stopping clears the title unless it already reads no_track.
						if (Audio496638.this.statusText != null && !Audio496638.this.statusText.equals(Audio496638.this.getString(R.string.no_track))) {
							Audio496638.this.setTrackTitle("");
						}
						break;
					}
					case Preparing: {
						if (Audio496638.this.audioService != null) {
							Audio496638.this.setTrackTitle(Audio496638.this.audioService.getNowPlayingText());
						}
						Audio496638.this.updatePlayPauseButtons(true);
						Audio496638.this.startBlinking();
						if (Audio496638.this.seekBar != null) {
							Audio496638.this.seekBar.setProgress(0);
						}
						Audio496638.this.setTimeCurrent("0:00");
						break;
					}
					// Playing runs a full updateControls, which restarts the progress loop.
					case Playing: {
						Audio496638.this.updateControls();
						Audio496638.this.updatePlayPauseButtons(true);
						Audio496638.this.startBlinking();
						break;
					}
					// Paused shows Play and starts blinking the time display.
					case Paused: {
						Audio496638.this.updatePlayPauseButtons(false);
						if (Audio496638.this.blinker != null) {
							Audio496638.this.blinker.start();
						}
						break;
					}
				}
				// Every state change redraws the list so row state follows the service.
				final RecyclerView.Adapter adapter = Audio496638.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.quarero.Tembang.Lawas.Malaysia.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio496638.this.seekBar != null) {
					final int seekPosition = intent.getIntExtra("com.quarero.Tembang.Lawas.Malaysia.extra.SEEK_POSITION", 0);
					Audio496638.this.seekBar.setProgress(seekPosition);
					Audio496638.this.setTimeCurrent(TimeFormat.format(seekPosition));
				}
			}
			else if ("com.quarero.Tembang.Lawas.Malaysia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.quarero.Tembang.Lawas.Malaysia.extra.NOW_PLAYING_TEXT");
				// Empty now-playing text shows no_track; while stopped, a title that is not
				// no_track is blanked instead of replaced.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = Audio496638.this.getString(R.string.no_track);
				}
				else if (Audio496638.this.audioService != null && Audio496638.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio496638.this.statusText != null && !Audio496638.this.statusText.equals(Audio496638.this.getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				Audio496638.this.setTrackTitle(nowPlayingText);
			}
			else if (!"com.quarero.Tembang.Lawas.Malaysia.broadcast.TRACK_CHANGED".equals(action)) {
				if ("com.quarero.Tembang.Lawas.Malaysia.broadcast.ERROR".equals(action)) {
					final String errorMessage = intent.getStringExtra("com.quarero.Tembang.Lawas.Malaysia.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						Audio496638.this.setTrackTitle(errorMessage);
					}
				}
			}
		}
	}
	
	/**
	 * In the background, reconciles each playlist item's cache record with the files on disk and
	 * with what the service is playing, and reports whether anything changed so the list can
	 * redraw.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio496638 owner;
		
		@Override
		protected final Object doInBackground(final Object[] params) {
			final Playlist playlist = this.owner.playlist;
			boolean changed = false;
			if (playlist != null && this.owner.audioCacheService != null) {
				// Both network policy answers are read once per run.
				final boolean cacheUsable = NetworkPolicy.isCacheAllowed();
				final boolean downloadAllowed = NetworkPolicy.isDownloadAllowed();
				if (this.owner.audioService != null) {
					final boolean isServicePlaylist = this.owner.playlist.isSamePlaylist(this.owner.audioService.getPlaylist());
					// For a foreign playlist, an empty item stands in as current, so no row
					// matches it.
					final AudioItem currentItem = isServicePlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
					final int count = this.owner.playlist.size();
					// The loop checks isCancelled on each item so onStop's cancel ends it early.
					for (int i = 0; i < count && !this.isCancelled(); ++i) {
						final AudioItem item = this.owner.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							final boolean isCurrent = item.isSameTrack(currentItem);
							if (this.owner.audioCacheService.hasItem(uri)) {
								final CacheItem cacheItem = this.owner.audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									// A record marked downloaded loses that mark when caching is
									// not allowed or its file is missing.
									if (!(cacheUsable && this.owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.owner.audioCacheService.getCachedPath(cacheItem.fileName)).exists())) {
										this.owner.audioCacheService.setCached(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheUsable && this.owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.owner.audioCacheService.getCachedPath(cacheItem.fileName)).exists()) {
										this.owner.audioCacheService.setCached(uri, true);
									}
									else {
										this.owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								final CacheItem.CacheState state = cacheItem.state;
								// Queued downloads start only when the network policy allows
								// downloading.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										this.owner.audioCacheService.downloadFile(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isServicePlaylist || !isCurrent)) {
									this.owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track of the service's playlist is marked STREAMING,
							// PLAYING or PAUSED; if it is neither playing nor paused, its record
							// is left as is.
							if (isServicePlaylist && isCurrent) {
								AudioCacheService audioCacheService;
								CacheItem.CacheState cacheState;
								if (this.owner.audioService.isPlaying()) {
									if (this.owner.audioService.isStreaming()) {
										audioCacheService = this.owner.audioCacheService;
										cacheState = CacheItem.CacheState.STREAMING;
									}
									else {
										audioCacheService = this.owner.audioCacheService;
										cacheState = CacheItem.CacheState.PLAYING;
									}
								}
								else {
									if (!this.owner.audioService.isPaused()) {
										continue;
									}
									audioCacheService = this.owner.audioCacheService;
									cacheState = CacheItem.CacheState.PAUSED;
								}
								audioCacheService.setStatus(uri, cacheState);
								changed = true;
							}
						}
					}
				}
				else {
					// Without a service, only the file existence checks run; playback marks are
					// left alone.
					final int count = this.owner.playlist.size();
					for (int j = 0; j < count && !this.isCancelled(); ++j) {
						final AudioItem item = this.owner.playlist.getItem(j);
						if (item != null) {
							final String uri = item.uri;
							if (this.owner.audioCacheService.hasItem(uri)) {
								final CacheItem cacheItem = this.owner.audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									if (cacheUsable && this.owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.owner.audioCacheService.getCachedPath(cacheItem.fileName)).exists()) {
										continue;
									}
									this.owner.audioCacheService.setCached(uri, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheUsable && this.owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.owner.audioCacheService.getCachedPath(cacheItem.fileName)).exists()) {
										this.owner.audioCacheService.setCached(uri, true);
									}
									else {
										this.owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final void onPostExecute(final Object result) {
			final Boolean changed = (Boolean)result;
			// The list redraws only for an uncancelled run that changed something.
			if (!this.isCancelled() && changed && this.owner.recyclerView != null) {
				final RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Applies results from the PlaylistManager service: loaded and expanded playlists replace this
	 * screen's playlist, a missing saved copy triggers an expansion, and expansion errors hide the
	 * progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.quarero.Tembang.Lawas.Malaysia.Audio496638.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean followService;
				// followService is decided before the playlist is replaced: the service follows
				// when it has no playlist or holds the same one as before.
				if (Audio496638.this.audioService != null && (Audio496638.this.audioService.getPlaylist() == null || Audio496638.this.audioService.getPlaylist().isSamePlaylist(Audio496638.this.playlist))) {
					followService = true;
				}
				else {
					followService = false;
				}
				final Playlist.RepeatMode repeatMode = Audio496638.this.getRepeatMode();
				final Playlist.ShuffleMode playlistMode = Audio496638.this.getPlaylistMode();
				// The manager passes the result through its static current playlist, which is read
				// instead of an intent extra.
				final Playlist currentPlaylist = Audio496638_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					Audio496638.this.playlist = currentPlaylist;
					// Stored repeat and shuffle modes override whatever the loaded playlist
					// carries.
					Audio496638.this.playlist.repeatMode = repeatMode;
					Audio496638.this.playlist.shuffleMode = playlistMode;
					Audio496638.this.syncWithServicePlaylist(Audio496638.this.playlist);
					Audio496638.this.refreshList();
					Audio496638.this.updateShuffleIndicator(Audio496638.this.getPlaylistMode());
					Audio496638.this.updateRepeatIndicator(Audio496638.this.getRepeatMode());
					// The freshly loaded playlist is saved again, together with the modes just
					// applied.
					Audio496638.this.savePlaylist();
					if (followService) {
						Audio496638.this.audioService.setPlaylist(Audio496638.this.playlist);
						Audio496638.this.audioService.startPosition = 0;
					}
					Audio496638.this.updateControls();
					if (Audio496638.this.audioService != null && Audio496638.this.isPlayingCurrentPlaylist() && Audio496638.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio496638.this.blinker != null) {
						Audio496638.this.blinker.start();
					}
				}
			}
			else if ("com.quarero.Tembang.Lawas.Malaysia.Audio496638.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no saved copy to load, the playlist is rebuilt from the resource arrays.
				Audio496638.this.expandPlaylist();
			}
			else if ("com.quarero.Tembang.Lawas.Malaysia.Audio496638.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean followService;
				if (Audio496638.this.audioService != null && (Audio496638.this.audioService.getPlaylist() == null || Audio496638.this.audioService.getPlaylist().isSamePlaylist(Audio496638.this.playlist))) {
					followService = true;
				}
				else {
					followService = false;
				}
				final Playlist.RepeatMode repeatMode = Audio496638.this.getRepeatMode();
				final Playlist.ShuffleMode playlistMode = Audio496638.this.getPlaylistMode();
				final Playlist currentPlaylist = Audio496638_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					Audio496638.this.playlist = currentPlaylist;
					Audio496638.this.playlist.repeatMode = repeatMode;
					Audio496638.this.playlist.shuffleMode = playlistMode;
					Audio496638.this.syncWithServicePlaylist(Audio496638.this.playlist);
					Audio496638.this.refreshList();
					Audio496638.this.updateShuffleIndicator(Audio496638.this.getPlaylistMode());
					Audio496638.this.updateRepeatIndicator(Audio496638.this.getRepeatMode());
					if (followService) {
						Audio496638.this.audioService.setPlaylist(Audio496638.this.playlist);
						Audio496638.this.audioService.startPosition = 0;
					}
				}
				// The refresh progress hides even if no playlist came back.
				Audio496638.this.hideRefreshMenu();
			}
			else if (!"com.quarero.Tembang.Lawas.Malaysia.Audio496638.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.quarero.Tembang.Lawas.Malaysia.Audio496638.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String status = intent.getStringExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
						// Only ERROR_EXPANDING changes the UI, hiding the refresh progress; other
						// statuses are ignored.
						case ERROR_EXPANDING: {
							Audio496638.this.hideRefreshMenu();
							break;
						}
						default: {
							break;
						}
					}
				}
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!"com.quarero.Tembang.Lawas.Malaysia.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.quarero.Tembang.Lawas.Malaysia.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
}
