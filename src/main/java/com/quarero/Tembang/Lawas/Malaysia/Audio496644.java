/*
 * Shows a list of audio tracks and controls their playback by sending intents to AudioService. It
 * also binds to AudioService for live state and to AudioCacheService for download state. The
 * playlist is either built at once from resource arrays in onCreate or loaded and expanded by
 * Audio496644_PlaylistManager, whose results arrive through PlaylistManagerReceiver;
 * AudioServiceReceiver then keeps the seek bar, times, title and play/pause buttons current. The
 * activity's playlist and the service's are kept in step through isSamePlaylist checks, and most
 * UI updates apply only while the service plays this activity's list. Shuffle and repeat modes are
 * stored in SharedPreferences, and ringtone, notification and alarm requests pass the write
 * settings check and the external storage permission before SetRingtoneService is started. Binding
 * and receiver registration happen in onStart and are undone in onStop.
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * An Activity to display a list of audio tracks and control their playback
 * through the AudioService.
 */
public class Audio496644 extends AndromoActivity implements
			View.OnClickListener,
			PlaylistAdapter.ItemClickListener,
			PlaylistAdapter.ContextMenuListener {
	//
	// Constants
	//
	protected static final int TRACK_INFO_DIALOG 	= 2;
	/**
	 * Dialog ids for showDialog and removeDialog. Preparing the progress dialog starts the
	 * background metadata fetch, and showTrackInfo removes it and then opens TRACK_INFO_DIALOG.
	 */
	protected static final int GETTING_TRACK_INFO_DIALOG = 3;

	// Request codes for external storage permission requests.
	public static final int REQUEST_RINGTONE 		= 1;
	/**
	 * These codes serve as the requestCode of requestPermissions and as the value kept in
	 * pendingRequestCode, and onRequestPermissionsResult maps each one back to a RingtoneManager
	 * sound type.
	 */
	public static final int REQUEST_NOTIFICATION 	= 2;
	public static final int REQUEST_ALARM 			= 3;

	/**
	 * Name of the SharedPreferences file holding REPEAT_MODE and PLAYLIST_MODE. The list scroll
	 * position is kept elsewhere, in the activity's own getPreferences file.
	 */
	public static final String PREFERENCE_FILENAME = "com.quarero.Tembang.Lawas.Malaysia.AudioActivity";
	//
	// Globals
	//

	private static boolean enabled = true;
	/**
	 * Static, so one instance is shared by every instance of this activity; isParentReachable
	 * passes it this activity and "material".
	 */
	private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

	// Colors and sundry
	private int toolbarColor;  					// The toolbar color obtained from the palette
	/* package */ int appColor = -1;			// The app color obtained from AppNames.getAppColor()

	// The text shown in the track title view
	private String statusText;

	// The Audio Service
	private AudioService audioService;
	/**
	 * Non-null exactly while it is registered with localBroadcastManager: onStart creates and
	 * registers it when null, and onStop unregisters it and sets it back to null.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	// The Audio Cache Service
	private boolean cacheBound;
	/**
	 * Set in cacheConnection.onServiceConnected. While it is null, the cache actions in the
	 * context menu start AudioCacheService with an intent instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Obtained in onCreate. All three receivers are registered on it, so they only receive
	 * broadcasts sent through LocalBroadcastManager within this process.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private SetRingtoneReceiver
			setRingtoneReceiver;
	private PlaylistManagerReceiver
			playlistManagerReceiver;
	/**
	 * A new task is created and executed each time the cache service connects; onStop cancels the
	 * running one and clears this field.
	 */
	private CacheUpdateTask cacheTask;
	private AudioCacheApi pendingService;  // Cleared when cacheConnection.onServiceDisconnected is called
	/**
	 * Together these two fields remember a sound request across the permission prompt or the
	 * settings screen. A value of -1 in both means nothing is pending, and every path that
	 * finishes or abandons a request resets both.
	 */
	private int pendingRequestCode 			= -1;
	private int pendingTrackIndex 			= -1;

	// The player for this Activity.
	private PlayerType playerType		= PlayerType.STREAM;

	// The list of audio items this Activity wants to play.
	private Playlist playlist;

	// The dialog that displays track info
	private View trackInfoView;
	/* package */ int trackInfoScrollY;
	/* package */ String trackInfoTitle;
	/* package */ String trackInfoAlbum;
	/* package */ String trackInfoArtist;
	/* package */ String trackInfoYear;
	/* package */ String trackInfoShoutcast;
	/* package */ String trackInfoDescription;
	/* package */ AudioItem pendingTrackInfoItem;
	/* package */ TrackInfoTask trackInfoTask;
	/* package */ volatile String lastBadHtml;

	// The track list and its bookkeeping
	private boolean playlistExpandable;
	/**
	 * Set in onCreate only for a fresh launch that did not come from a notification. It is cleared
	 * once track 0 has been offered to the service, in refreshList or in onServiceConnected.
	 */
	private boolean autoPlayFirst;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configRetained;

	/**
	 * Assigned in onCreate before any binding starts. The service and receiver callbacks depend on
	 * that when they call getAdapter on it.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Reused by showToast, so a new announcement replaces the text of the toast on screen instead
	 * of stacking a second toast behind it.
	 */
	private Toast toast = null;

	/**
	 * Found in onCreateOptionsMenu only when needRefreshAction is set, and null otherwise. While
	 * it is null, startRefreshAnimation only records the request in startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	/**
	 * True for an expandable playlist. It decides whether the refresh menu item is kept, and it is
	 * saved and restored with the instance state.
	 */
	private boolean needRefreshAction;
	/* package */ boolean showingTrackInfo;

	/**
	* Return a short description of the given track that'll be useful for
	*  short descriptions, or for a share intent.
	*/
	private String describeTrack(AudioItem item) {
		// The result stays empty for a null item or for an item with neither a title nor a uri.
		// Even then it is passed through the listening_to format at the end.
		String result = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				result = title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist =
						(artist != null && artist.length() > 0);
				boolean haveAlbum =
						(album != null && album.length() > 0);
				boolean haveYear =
						(year != null && year.length() > 0);
				// Example: title "Song", artist "A", no album and year "1990" give "Song (A,
				// 1990)". Title and album alone give "Song (Album)", and a title with only a year
				// gives "Song (1990)".
				if (haveArtist || haveAlbum || haveYear) {
					result += " (";
					if (haveArtist) {
						result += artist;
						if (haveAlbum) {
							result += ", " + album;
						}
						if (haveYear) {
							result += ", " + year;
						}
					}
					else if (haveAlbum) {
						result += album;
						if (haveYear) {
							result += ", " + year;
						}
					}
					else {
						// Title and Year only
						if (haveYear) {
							result += year;
						}
					}
					result += ")";
				}
				// Only items that have a title get the remote uri appended, separated by a space
				// from the text built so far.
				if (item.isRemote()) {
					if (result.length() > 0) {
						result += " ";
					}
					result += item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0) {
				// An item without a title is described by its uri alone, and the isRemote check is
				// not applied.
				result = item.uri;
			}
		}

		// Every path, including an empty result, is formatted through R.string.listening_to before
		// it is returned.
		return getString(R.string.listening_to, result);
	}

	/**
	* Check for external write permission, and request it if needed.
	*/
	private void setTrackSoundWithPermission(int requestCode, int trackIndex) {
		// Stored first, so the rationale dialog and onRequestPermissionsResult can finish the
		// request later for the same track.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// External write access is required to set the sound.
		if (ContextCompat.checkSelfPermission(
				this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED) {
			// Should we show a prompt to request the permission?
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain what we're doing and why, and request the permission
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK and Cancel share this listener. OK requests the permission
								// using the stored code, and any other button clears the pending
								// request.
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// The answer comes back in onRequestPermissionsResult, which
									// uses the stored pendingTrackIndex rather than this method's
									// argument.
									ActivityCompat.requestPermissions(
											Audio496644.this,
											new String[] {
												Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingRequestCode);
									break;

								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Dismissing the dialog without pressing a button also clears the
								// pending request.
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else {
				// Request the permission
				ActivityCompat.requestPermissions(
						this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		}

		else {
			// Permission has already been granted
			switch (requestCode) {
			// With the permission already held, the sound is set at once. A code other than the
			// three request constants sets nothing.
			case REQUEST_RINGTONE:
				setTrackSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case REQUEST_NOTIFICATION:
				setTrackSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case REQUEST_ALARM:
				setTrackSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}

			// Clearing here ends the request. The branches that ask for the permission leave the
			// request pending so their callbacks can complete it.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	* Ask the Playlist Manager to load the saved playlist.
	*/
	private void loadPlaylist(long maxAgeMilliseconds) {
		// Asks Audio496644_PlaylistManager to load the saved JSON playlist, passing the maximum
		// age as an extra. The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
		// PlaylistManagerReceiver handles both.
		Intent loadIntent =
				new Intent(
						"com.quarero.Tembang.Lawas.Malaysia.Audio496644.PlaylistManager.action.LOAD",
						null,
						this,
						Audio496644_PlaylistManager.class);
		loadIntent.putExtra(
				"com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.FILENAME",
				"Audio496644_playlist.json");
		loadIntent.putExtra(
				"com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliseconds);
		startService(loadIntent);
	}

	/**
	* Display metadata about the current track in a dialog.
	*
	* @param item the item we got the track info from
	* @param trackInfo the track info data
	*/
	void showTrackInfo(final AudioItem item, final StreamInfo trackInfo) {
		// Cleared first, on the calling thread, so that cancelling the progress dialog from now on
		// finds no task to cancel.
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		// Show the track info on the UI thread
		if (handler != null) {
			// The dialog and field updates run in a Runnable posted to the handler that was
			// created with the activity on the UI thread.
			handler.post(
					new Runnable() {
						@Override
						public void run() {
							// Remove the "getting info" dialog
							removeDialog(GETTING_TRACK_INFO_DIALOG);

							// Build the track info text
							if (trackInfo != null && trackInfo != StreamInfo.empty()) {
								// The test compares the reference with StreamInfo.empty(), so only
								// that object counts as having no stream data.
								String separator = System.getProperty("line.separator");
								// Example: item title "Radio" and song title "Tune" give "Radio",
								// two line separators, then "Tune". An empty song title leaves the
								// item title alone.
								if (trackInfo.getSongTitle().length() > 0) {
									trackInfoTitle =
											item.title + separator + separator + trackInfo.getSongTitle();
								}
								else {
									trackInfoTitle = item.title;
								}
								// Builds one multi-line block: online or offline status first,
								// then current and unique listeners, peak listeners, maximum
								// listeners and bitrate, each on its own line.
								trackInfoShoutcast =
										getString(
												trackInfo.online != 0 ?
														R.string.metadata_status_online :
														R.string.metadata_status_offline);
								trackInfoShoutcast += separator +
										getString(
												R.string.metadata_current_listeners,
												trackInfo.currentListeners,
												trackInfo.uniqueListeners);
								trackInfoShoutcast += separator +
										getString(
												R.string.metadata_peak_listeners,
												trackInfo.peakListeners);
								trackInfoShoutcast += separator +
										getString(
												R.string.metadata_max_listeners,
												trackInfo.maxListeners);
								trackInfoShoutcast += separator +
										getString(
												R.string.metadata_bitrate,
												trackInfo.bitrate);
							}
							else {
								trackInfoTitle = item.title;
								trackInfoShoutcast = "";
							}
							// Artist, album and year are always blanked here, so onPrepareDialog
							// hides those rows for any info shown through this method.
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							trackInfoDescription = item.description;
							// Reset so that a new dialog opens scrolled to the top. Only a dialog
							// restored from saved state uses a stored offset.
							trackInfoScrollY = 0;
							// Tells onPrepareDialog to fill the view and is saved across
							// recreation. The dialog's OK and cancel listeners clear it again.
							showingTrackInfo = true;

							// Display the track info dialog
							showDialog(TRACK_INFO_DIALOG);
							isNewBadHtml(item.uri);
						}
			});
		}
	}

	/**
	* Set the saved shuffle mode.
	*/
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String announcement) {
		// Set the shuffle mode for both our track list and the track list
		// managed by the Audio Service.

		if (playlist != null) {
			// The activity's list is reshuffled every time SHUFFLE is set, even when it was
			// already in shuffle mode.
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// This local variable hides the field, so this.playlist below refers to the activity's
		// list and playlist refers to the service's.
		Playlist playlist = (audioService != null ? audioService.getPlaylist() : null);
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// No second shuffle when hasSameOrder reports that the service's list matches
				// ours, which was just shuffled. That includes the service holding our very
				// instance.
				if (this.playlist == null || !playlist.hasSameOrder(this.playlist)) {
					playlist.shuffle();
				}
			}
		}

		// Update the indicator
		updateShuffleIndicator(shuffleMode);

		// Save the shuffle mode for the next run of the app
		SharedPreferences settings = getAudioPreferences();
		// commit writes synchronously, so the new mode is stored before the toast appears.
		// getShuffleMode reads this stored value before any other source.
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// Announce the change
		if (announcement != null && announcement.length() > 0) {
			showToast(announcement);
		}
	}

	/**
	* Display the current shuffle mode
	*/
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		// Update the indicator
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		// SHUFFLE changes only the tint and keeps the drawable already set. SEQUENTIAL and any
		// other mode reset the icon and use the inactive tint.
		if (button != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				button.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;

			default:
				button.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	* Display the current repeat mode
	*/
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		// Update the indicator
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		// ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS use the plain repeat icon
		// and differ in tint: OFF is inactive and ALL_TRACKS is active.
		if (repeatButton != null) {
			switch (repeatMode) {
			case OFF:
				repeatButton.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				repeatButton.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				repeatButton.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(
						ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;

			default:
				repeatButton.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	* Set the saved repeat mode.
	*/
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String announcement) {
		// Tell the service about the change
		if (audioService != null) {
			// Unlike shuffle, the repeat mode reaches the service through its setter, while the
			// playlist field is assigned directly.
			audioService.setRepeatMode(repeatMode);
		}

		// Tell the playlist
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// Update the indicator
		updateRepeatIndicator(repeatMode);

		// Save the repeat mode for the next run of the app
		SharedPreferences settings = getAudioPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// Announce the change
		if (announcement != null && announcement.length() > 0) {
			showToast(announcement);
		}
	}

	/**
	* Display a two-button confirmation dialog with the given message
	*/
	private void showConfirmDialog(
			String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons go to the same clickListener, which tells them apart by its which argument,
		// BUTTON_POSITIVE for OK.
		AlertDialog.Builder builder =
				new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}


	/**
	* Enable and set the play and pause buttons depending on the passed state.
	*
	* @param isPlaying true if the service is playing
	*/
	private void updatePlayPauseButtons(boolean isPlaying) {
		// We always force the playing test so that in case the service we are getting
		//	state from is playing a DIFFERENT list we'll display correctly.
		isPlaying = isPlaying && isPlayingCurrentPlaylist();

		// If we're playing, hide the Play button; if we're not, hide the Pause button.
		if (playButton == null) {
			// The buttons are looked up on first use and cached. When both exist, exactly one of
			// the two is visible afterwards.
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Check whether the given URL differs from the last one flagged as bad HTML.
	 *
	 * This is safe to call from ANY thread.
	 */
	private boolean isNewBadHtml(String url) {
			// Example: when lastBadHtml equals the item's uri the answer is false and the stream
			// fetch is skipped. A null url always gives false. The field is volatile, so this read
			// sees the latest value written by any thread.
			return (url != null && !url.equals(lastBadHtml));
	}

	/**
	* Handle a manual set ringtone request when we may not write settings:
	*   issue an explanatory alert, then invoke the request settings
	*   activity.
	*/
	private void requestWriteSettings(int requestCode, int trackIndex) {
		// Stored so that onActivityResult can repeat the request once the user comes back from the
		// settings page.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// Explain what we're doing and why, and launch the prefs pane
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Opens the system page where this package can be allowed to modify
							// system settings. Request code 50 identifies the return in
							// onActivityResult.
							Intent intent =
									new Intent(
											Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.quarero.Tembang.Lawas.Malaysia"));
							startActivityForResult(
									intent,
									50);
							break;

						default:
							// Any button other than OK leaves nothing pending, so onActivityResult
							// will not repeat the request.
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	* Display the passed text in a quickie Toast.
	*
	* Null or empty text is ignored.
	*/
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// Created once with empty text and then reused. The text is replaced before each show.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	* Set the color scheme for the controls.  If the passed color is -1 then
	* 	we're using a theme-derived color scheme, else we're using the palette
	* 	generated color scheme.
	*/
	private void applyToolbarTheme(int color) {
		// -1 selects the toolbar theme's primary color. If the theme attribute resolves to 0,
		// activeTint keeps its previous value, which starts as 0xDFFFFFFF.
		if (color == -1) {
			int toolbarTheme =
					ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeTint = ThemeUtils.getPrimaryColor(
						ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else {
			activeTint = color;
		}

		// Figure out an appropriate inactive color
		inactiveTint = activeTint;
		int toolbarTheme =
				ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveTint =
					ThemeUtils.getContrastColor(
							ThemeUtils.getThemedContext(this, toolbarTheme),
							activeTint);
		}

		// Apply
		ImageView imageView = (ImageView)findViewById(R.id.play);
		// Play, pause, prev, next, the title and both time texts take the active tint. The shuffle
		// and repeat indicators start inactive until their update methods retint them.
		if (imageView != null) {
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeTint);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeTint);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeTint);
		}
	}

	/**
	 * Checks external storage, the playlist and the track, then passes the item, the playlist
	 * folder and the RingtoneManager type to SetRingtoneService. The service reports back with a
	 * RINGTONE_SET or ERROR broadcast. Each failed check shows a long toast, naming the sound type
	 * where the message takes one.
	 */
	private void setTrackSound(int trackIndex, int type) {
		// We need external storage
		if (isExternalStorageMounted()) {
			// Get the current playlist
			if (playlist != null) {
				// Get the AudioItem specified by trackIndex.
				AudioItem item =
						(playlist.isValidIndex(trackIndex)) ?
								playlist.getItem(trackIndex) :
								null;
				// An out-of-range index gives a null item, which leads to the could-not-get-item
				// toast.
				if (item != null) {
					// Live streams cannot be set as any sound. A ringtone also needs a phone
					// radio, while notification and alarm sounds do not.
					if (item.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getSoundTypeName(type)),
								Toast.LENGTH_LONG).
								show();
					}
					else if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).
								show();
					}
					else {
						Intent intent =
								new Intent(this, SetRingtoneService.class);
						intent.putExtra(
								"com.quarero.Tembang.Lawas.Malaysia.SetRingtoneService.AUDIO_ITEM",
								item);
						intent.putExtra(
								"com.quarero.Tembang.Lawas.Malaysia.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra(
								"com.quarero.Tembang.Lawas.Malaysia.SetRingtoneService.RINGTONE_TYPE",
								type);
						startService(intent);
					}
				}
				else {
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).
							show();
				}
			}
			else {
				Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).
						show();
			}
		}
		else {
			// Warn the user that it can't be done
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).
					show();
		}
	}

	/**
	* Set the current play time text
	*/
	private void setCurrentTimeText(String text) {
		// Looked up on first use and cached. onStop does not clear this view, unlike
		// trackTitleView and seekBar.
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	* Set the total play time text
	*/
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	* Start playing the selected track through the Audio Service.
	*/
	private void playTrack(int trackIndex) {
		// Set the current track.
		if (playlist != null) {
			// Our list moves to trackIndex before the service receives it, so the service gets the
			// list already pointing at the chosen track.
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item =
				(adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null);
		// Nothing is played if the adapter has no item at trackIndex or the service has not
		// connected yet.
		if (item != null && audioService != null) {
			// Always refresh the playlist when we start a new one
			audioService.setPlaylist(playlist);
			// The start position is reset to 0 and auto start is turned off before the explicit
			// play intent is sent.
			audioService.startPosition = 0;
			audioService.setAutoStart(false);

			// Start playing the specified track
			Intent intent =
					new Intent(
							audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
			// The service is started, not just bound, so its lifetime is not tied to this
			// activity's binding, which onStop releases.
			intent.putExtra(
					"com.quarero.Tembang.Lawas.Malaysia.extra.TRACK_INDEX",
					trackIndex);
			startService(intent);

			// Clearing the cached view makes refreshPlaybackUi see trackTitleView == null and
			// fetch the now-playing text again.
			trackTitleView = null;   // This triggers a name refresh
			// When not bound, the UI refresh waits for onServiceConnected, which calls
			// refreshPlaybackUi itself.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	/**
	* Update the seek bar title with the passed text.
	*
	* @param	text to display
	*/
	private void setTrackTitle(String text) {
		// statusText mirrors the text on screen and is saved in onSaveInstanceState. Several
		// checks compare it with the no_track string.
		this.statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	* Get the currently configured repeat mode.
	*
	* Give precedence to explicitly set preferences. Next give precedence to our playlist, then
	* 	the Service, then general defaults.
	*/
	private Playlist.RepeatMode getRepeatMode() {
		// loadRepeatMode falls back to OFF when nothing is stored, so the playlist, service and
		// default branches apply only when it returns null.
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;  // Default
			}
		}
		return repeatMode;
	}

	/**
	* Get the currently configured shuffle mode.
	*
	* Give precedence to explicitly set preferences. Next give precedence to our playlist, then
	* 	the Service, then general defaults.
	*/
	private Playlist.ShuffleMode getShuffleMode() {
		// Same order of sources as getRepeatMode. Here the stored value falls back to SEQUENTIAL.
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;  // Default
			}
		}
		return shuffleMode;
	}

	/**
	* Retrieve the audio SharedPreferences object
	*/
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences(PREFERENCE_FILENAME, Context.MODE_PRIVATE);
	}

	/**
	* Load the saved repeat mode.
	*/
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences settings = getAudioPreferences();
		if (settings != null) {
			// valueOf throws IllegalArgumentException if the stored name matches no RepeatMode
			// constant.
			mode =
					Playlist.RepeatMode.valueOf(
							settings.getString(
									"REPEAT_MODE",
									Playlist.RepeatMode.OFF.name()));
		}
		return mode;
	}

	/**
	* Load the saved shuffle mode.
	*/
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences settings = getAudioPreferences();
		if (settings != null) {
			mode =
					Playlist.ShuffleMode.valueOf(
							settings.getString(
									"PLAYLIST_MODE",
									Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return mode;
	}

	/**
	* If we can find it, restore the position of the selected track in the list.
	*/
	private void restoreListPosition() {
		// Uses the activity's private preferences, not PREFERENCE_FILENAME. When nothing has been
		// saved, the list scrolls to position 0.
		SharedPreferences audio =
				getPreferences(Context.MODE_PRIVATE);
		if (audio != null) {
			int index = audio.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	* Save the first completely visible item position in preferences.
	*/
	private void saveListPosition() {
		if (layoutManager != null) {
			int currentPosition =
					layoutManager.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
			// example for an empty list, and that case is stored as 0.
			if (currentPosition == -1) {
				currentPosition = 0;
			}
			SharedPreferences audio =
					getPreferences(Context.MODE_PRIVATE);
			if (audio != null) {
				SharedPreferences.Editor editor = audio.edit();
				if (editor != null) {
					editor.putInt("listIndex", currentPosition);

					// Also record the playlist's playback state and current track.
					if (playlist != null) {
						// The playback state name and current index are written beside listIndex
						// in the same commit.
						editor.putString(
								"playerState",
								playlist.playbackState.name());
						editor.putInt(
								"currentTrack",
								playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private static String getEventName() {
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	* Compare our playlist to the one being played by the service, returning true if they are the same.
	*
	* @return true if both playlists exist and are the same internal list
	*/
	private boolean isPlayingCurrentPlaylist() {
		// False while unbound or before a playlist exists. Many UI updates and all
		// AudioServiceReceiver messages are ignored while this is false.
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	* Whether this app may change system settings.
	*/
	private boolean canWriteSettings() {
		// Before Android 6.0 (API 23) there is no runtime check for this, so the answer there is
		// true.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	* Whether the device has a phone radio.
	*/
	private boolean hasCellularPhone() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE reports that
		// there is no radio.
		return telephonyManager == null ||
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	* Whether the given cached file exists on the device.
	*/
	private boolean isCachedFilePresent(String fileName) {
		// The checks short-circuit before the File is built, so an unbound cache service or an
		// empty name gives false without touching storage.
		return audioCacheService != null && fileName != null && fileName.length() > 0 &&
				new File(audioCacheService.getCachedPath(fileName)).exists();
	}

	private String getSoundTypeName(int soundType) {
		int stringResourceId;

		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			stringResourceId = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			stringResourceId = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_ALARM:
			stringResourceId = R.string.alarm_sound;
			break;

		default:
			// Any other value throws, so callers must pass one of the three RingtoneManager types.
			throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
		}

		return getString(stringResourceId);
	}

	/**
	 * Builds an expander with no resources attached, makes it the manager's current playlist, and
	 * sends EXPAND with the resource array ids and the file to save to. The result arrives as
	 * PLAYLIST_EXPANDED, or as an ERROR with status ERROR_EXPANDING. Either one stops the refresh
	 * animation started at the end of this method.
	 */
	private void expandPlaylist() {
		// Get an intent to fire up the Playlist Manager service to
		//  expand the current playlist.
		Intent expandIntent =
				new Intent(
						"com.quarero.Tembang.Lawas.Malaysia.Audio496644.PlaylistManager.action.EXPAND",
						null,
						getApplicationContext(),
						Audio496644_PlaylistManager.class);
		// Uses the same name, expansion mode, modes and owner class as the direct build in
		// onCreate.
		Playlist.PlaylistExpander expander =
				new Playlist.PlaylistExpander(this);
		expander.name = "Audio496644/playlist_931864_245788_496644";
		expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		// Use it to expand the playlist
		Audio496644_PlaylistManager.setCurrentPlaylist(
				expander.build());
		// The FILENAME is the same one that loadPlaylist and savePlaylist use.
		expandIntent.putExtra(
				"com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio496644_track_files);
		expandIntent.putExtra(
				"com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio496644_track_titles);
		expandIntent.putExtra(
				"com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio496644_track_descriptions);
		expandIntent.putExtra(
				"com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio496644_track_types);
		expandIntent.putExtra(
				"com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.FILENAME",
				"Audio496644_playlist.json");
		expandIntent.putExtra(
				"com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		// Start the animation
		startRefreshAnimation();
	}

	/**
	 * Points the adapter at the current playlist, creating the adapter on first use, and restores
	 * the scroll position. It then offers any pending autoplay to the service. A requested track
	 * is consumed whether or not it starts, and autoPlayFirst is cleared once its check has run.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			// With no list view there is nothing to show. onCreate assigns the view before any
			// caller can reach this method.
			return;
		}

		// If the list doesn't exist, create it; otherwise just update it to use our new list.

		if (recyclerView.getAdapter() == null) {
			// The activity serves as the context, the item click listener and the context menu
			// listener.
			PlaylistAdapter adapter =
					new PlaylistAdapter(
							this,
							this,
							this,
							playlist,
							R.layout.audio_list_row_audio496644);
			recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter =
					(PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();

		// If we have a playlist and a player
		if (playlist != null && audioService != null) {
			// If we've been asked to auto-play a specific track
			if (autoPlayTrack >= 0) {
				// Autoplay here needs both a list and a service; otherwise it waits for
				// onServiceConnected. It only starts when the service is stopped, or is paused on a
				// different list.
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				// If <<we're stopped | we're paused and have a different playlist>>
				if (audioService.isStopped() ||
						(audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				// Cleared even when the service was busy, so a requested track is offered only
				// once. autoPlayFirst is cleared below as well.
				autoPlayTrack = -1;
			}

			// Else auto play the first track
			else if (autoPlayFirst) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				// If <<we're stopped | we're paused and have a different playlist>>
				if (audioService.isStopped() ||
						(audioService.isPaused() && !samePlaylist)) {
					// Example: with the service paused on another list, samePlaylist is false and
					// track 0 starts. With the service paused on this list, nothing starts and the
					// paused track stays.
					playTrack(0);
				}
			}
			else {
				return;
			}

			autoPlayFirst = false;
		}
	}

	// Start the refresh animation, or remember to start it once the menu item exists.

	private void startRefreshAnimation() {
		// Expanding the refresh item's action view starts the animation. The flag lets
		// onCreateOptionsMenu start it later when the item does not exist yet.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	// Stop any running refresh animation

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// The flag is cleared even without a menu item, so a later onCreateOptionsMenu does not
		// restart the animation.
		startProgressWhenReady = false;
	}

	/**
	* Hand the passed playlist to the Audio Service, carrying over the service's
	*  current track and playback state if the service is playing the same list.
	*/
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service's list equals our field, only the playback state is copied.
				// Otherwise the new list must be the same playlist as the service's, or nothing is
				// handed over at all.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's own index is trusted only while the new list has the item the
					// service reports as current there. Otherwise the item is looked up in the new
					// list, first as an object and then by its path, and -1 is used when the
					// service has no current item.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 ||
							!AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copied whenever the service has a list, including when the index was left
				// unchanged.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Also reached when the service has no list; in that case it simply receives the new
			// one.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio496644_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Returns what themeHelper reports for this activity and "material".
		return themeHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * serviceBinding is set when bindService is called, and serviceBound is set when
	 * onServiceConnected arrives. onStart checks both so a bind already in progress is not
	 * repeated, and onStop resets both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	// Which context menu actions are offered
	private boolean ringtoneEnabled 			= true;
	/**
	 * Each flag controls both the context menu entry and its handler. All of them start as true.
	 */
	private boolean notificationSoundEnabled	= true;
	private boolean alarmSoundEnabled 		= true;
	private boolean shareEnabled 				= true;

	/**
	 * Decides in onCreateOptionsMenu whether the share item is shown always or removed from the
	 * menu.
	 */
	private boolean showShareAction = true;

	// The runnable that blinks the current time on a pause
	private boolean timeTitleVisible = false;
	/**
	 * Each tick flips the current time text between visible and invisible, and BlinkController
	 * decides when ticks happen. stopTitleBlink stops it and makes the text visible again.
	 */
	private BlinkController blinkTimer = new BlinkController(
			new Runnable() {
				@Override
				public void run() {
					// Nothing happens until the time view has been looked up.
					if (currentTimeView != null) {
						currentTimeView.setVisibility(
								(timeTitleVisible ? View.VISIBLE : View.INVISIBLE));
						timeTitleVisible = !timeTitleVisible;
					}
				}
			});
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private SeekBar  seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The starting tint for both states, used until applyToolbarTheme runs at the end of onCreate.
	 */
	private int activeTint = 0xDFFFFFFF;
	private int inactiveTint = 0xDFFFFFFF;

	// The handler for posting to the UI thread
	final private Handler handler = new Handler();

	// The rotation the display had when the activity was created.
	private int displayRotation = -1;

	// The track to start playing when the activity is loaded.
	private int autoPlayTrack = -1;

	/**
	 * Connects this activity to the bound AudioService and reconciles the two playlists. A service
	 * with no list gets ours, a service already holding the same playlist lends its instance to us
	 * and the adapter, and any pending autoplay then starts. The indicators are refreshed last.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder iBinder) {
			// Get the AudioService instance from the passed binder.
			audioService = (AudioService)((ServiceBinder)iBinder).serviceReference.get();
			serviceBound = true;
			// The UI is refreshed before the playlists are reconciled, so it first shows the
			// service's state as it was on connection.
			refreshPlaybackUi();

			// If we're paused, force a start of the blinker
			if (audioService != null) {
				// Starts the pause blink when the service is already paused on our list at
				// connection time.
				if (isPlayingCurrentPlaylist()) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}

			if (playlist != null) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();

					// If the service has no playlist, give it ours.
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						// The service receives our list with auto start off, so nothing plays yet.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
					}

					// Else if the service playlist and ours are the same, use the service's.
					else {
						// Adopting the service's instance makes our list and the adapter show its
						// current index and playback state.
						if (playlist.isSamePlaylist(servicePlaylist)) {
							playlist = servicePlaylist;
							audioService.startPosition = 0;
							audioService.setAutoStart(false);
							PlaylistAdapter adapter =
									(PlaylistAdapter)recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}

					// If autoplay has been requested
					if (autoPlayTrack >= 0) {
						// Here autoplay starts unconditionally, unlike refreshList, which only
						// starts playback when the service is stopped or paused on another list.
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;  // Reset autoplay
						autoPlayFirst = false;  // Override a pending autoPlayFirst
					}

					// Else if we should auto play the first track
					else if (autoPlayFirst) {
						playTrack(0);
						autoPlayFirst = false;  // Reset autoplay
					}
				}
			}

			// Update the indicators.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared. audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Records the bound cache service, selects its current cache file, merges this screen's cache
	 * file into it, and starts a CacheUpdateTask that updates cached flags and play states for
	 * this list.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder iBinder) {
			// Get the AudioCacheService instance from the passed binder.
			audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceReference.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeCacheFile("Audio496644_cache.dat");
			// A new task starts on every connection, and onStop cancels the one that is running.
			cacheTask = new CacheUpdateTask();
			cacheTask.activity = Audio496644.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingService = null;
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the write settings screen
		if (requestCode == 50) {
			// Coming back from the settings page, the saved request is retried only if the app may
			// now write settings. Otherwise it is dropped without a message.
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					// The retry still goes through the storage permission check, which may ask the
					// user again.
					setTrackSoundWithPermission(
							pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int resId = view.getId();

			// Playback buttons

			if (resId == R.id.play) {
				// Play hands our playlist to the service and plays its current index, or index 0
				// when there is no playlist.
				if (audioService != null) {
					// Always refresh the playlist when we start a new one
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					// Start playing the current track
					Intent intent = new Intent(
							audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
					intent.putExtra(
							"com.quarero.Tembang.Lawas.Malaysia.extra.TRACK_INDEX",
							(playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra(
							"com.quarero.Tembang.Lawas.Malaysia.extra.PLAYER_TYPE",
							0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}

			else if (resId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
			}

			else if (resId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
			}

			else if (resId == R.id.prev) {
				// When the service is playing another list, prev and next only move our list's
				// current index and redraw it; playback does not change.
				if (isPlayingCurrentPlaylist()) {
					Intent intent =
							new Intent(
									audioService.getPreviousAction(),
									null,
									this,
									audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(
								this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).
								show();
					}
				}
			}

			else if (resId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent =
							new Intent(
									audioService.getNextAction(),
									null,
									this,
									audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(
								this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).
								show();
					}
				}
			}

			// Indicators

			// Shuffle
			else if (resId == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL counts as
				// on and is switched off.
				Playlist.ShuffleMode currentMode = getShuffleMode();
				if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(
							Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(
							Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			}

			// Repeat

			else if (resId == R.id.indicator_repeat) {
				// Cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each new
				// mode.
				Playlist.RepeatMode currentMode = getRepeatMode();
				switch (currentMode) {
				case OFF:
					setRepeatMode(
							Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(
							Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(
							Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;

				default:
					break;
				}
			}
		}
	}

	// Handle a context menu selection on a playlist item

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track index and the group id carries the action. An id of -1
		// carries no track and goes to the superclass.
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			// The group identifies the action, the item id the track.
			int menuItemIndex = item.getGroupId();
			// Groups 1 to 4 and 6 are the ones onCreateContextMenu adds. Groups 11 to 19 are
			// handled in the nested switch below.
			switch (menuItemIndex) {
			case 6:
				// Track info
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(trackIndex);
					if (audioItem != null) {
						pendingTrackInfoItem = audioItem;
						showDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
				break;

			case 1:
				if (ringtoneEnabled) {
					// Permission to write settings is checked first. Only when that is granted
					// does the external storage check follow.
					if (canWriteSettings()) {
						setTrackSoundWithPermission(REQUEST_RINGTONE, trackIndex);
					}
					else {
						requestWriteSettings(REQUEST_RINGTONE, trackIndex);
					}
				}
				break;

			case 2:
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						setTrackSoundWithPermission(REQUEST_NOTIFICATION, trackIndex);
					}
					else {
						requestWriteSettings(REQUEST_NOTIFICATION, trackIndex);
					}
				}
				break;

			case 3:
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						setTrackSoundWithPermission(REQUEST_ALARM, trackIndex);
					}
					else {
						requestWriteSettings(REQUEST_ALARM, trackIndex);
					}
				}
				break;

			case 4:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(trackIndex);
						if (audioItem != null) {
							String text = describeTrack(audioItem);
							// If the description comes back empty, the share text falls back to
							// the app name formatted through listening_to.
							if (text.length() == 0) {
								text = getString(R.string.listening_to,
										AppNames.getAppName(this, appColor));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).
									show();
						}
					}
					else {
						Toast.makeText(
								this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).
								show();
					}

					// If we have a valid share intent, launch it
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;

			default:
				switch (menuItemIndex) {
					case 11:
						// Cache and play
						if (this.playlist != null) {
							AudioItem item2 = this.playlist.getItem(trackIndex);
							if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
								// Separate codes from RequestCodes.next keep the play and load
								// PendingIntents distinct, so the system does not merge them.
								int playRequestCode = RequestCodes.next();
								Playlist currentPlaylist = this.playlist;
								String trackTitle = item2.title;
								Intent playIntent =
										new Intent(
												"com.quarero.Tembang.Lawas.Malaysia.audio.action.PLAY",
												null,
												this,
												AudioService.class);
								playIntent.putExtra(
										"com.quarero.Tembang.Lawas.Malaysia.extra.TRACK_INDEX",
										trackIndex);
								playIntent.putExtra(
										"com.quarero.Tembang.Lawas.Malaysia.extra.PLAYER_TYPE",
										0);
								if (currentPlaylist != null) {
									playIntent.putExtra(
											"com.quarero.Tembang.Lawas.Malaysia.extra.PLAYLIST_ID",
											currentPlaylist.id);
								}
								playIntent.putExtra(
										"com.quarero.Tembang.Lawas.Malaysia.extra.PLAYLIST_MANAGER_PREFIX",
										Audio496644_PlaylistManager.getActionPrefix());
								if (trackTitle != null && !trackTitle.isEmpty()) {
									playIntent.putExtra(
											"com.quarero.Tembang.Lawas.Malaysia.extra.TITLE",
											trackTitle);
								}
								// A PendingIntent that loads this screen's saved playlist is
								// attached to the play intent as PLAYLIST_LOAD_INTENT.
								Intent loadIntent =
										Audio496644_PlaylistManager.createLoadIntent(
												this,
												"Audio496644_playlist.json");
								playIntent.putExtra(
										"com.quarero.Tembang.Lawas.Malaysia.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(
												this,
												RequestCodes.next(),
												loadIntent,
												0));
								PendingIntent playRequest =
										PendingIntent.getService(
												this,
												playRequestCode,
												playIntent,
												0);
								// playRequest goes to the cache service with autoplay set: by a
								// direct call when the service is bound, or in a DOWNLOAD intent
								// with AUTOPLAY and AUTOPLAY_INTENT otherwise.
								if (playRequest != null) {
									if (audioCacheService != null) {
										audioCacheService.downloadFile(
												item2.uri,
												false,
												true,
												playRequest);
									} else {
										Intent cacheIntent =
												new Intent(
														"com.quarero.Tembang.Lawas.Malaysia.AudioCache.action.DOWNLOAD",
														null,
														getApplicationContext(),
														AudioCacheService.class);
										cacheIntent.putExtra(
												"com.quarero.Tembang.Lawas.Malaysia.extra.FROM_URI",
												item2.uri);
										cacheIntent.putExtra(
												"com.quarero.Tembang.Lawas.Malaysia.extra.AUTOPLAY",
												true);
										cacheIntent.putExtra(
												"com.quarero.Tembang.Lawas.Malaysia.extra.AUTOPLAY_INTENT",
												playRequest);
										startService(cacheIntent);
									}
									getEventName();
									getActivityTitleForAnalytics();
								} else {
									Toast.makeText(
											this,
											R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG).
											show();
								}
							}
						}
						break;

					case 12:
						// Cache only
						if (this.playlist != null) {
							AudioItem item2 = this.playlist.getItem(trackIndex);
							if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
								// Same download path as above, but without a play request and with
								// AUTOPLAY false.
								if (audioCacheService != null) {
									audioCacheService.downloadFile(item2.uri);
								} else {
									Intent cacheIntent =
											new Intent(
													"com.quarero.Tembang.Lawas.Malaysia.AudioCache.action.DOWNLOAD",
													null,
													getApplicationContext(),
													AudioCacheService.class);
									cacheIntent.putExtra(
											"com.quarero.Tembang.Lawas.Malaysia.extra.FROM_URI",
											item2.uri);
									cacheIntent.putExtra(
											"com.quarero.Tembang.Lawas.Malaysia.extra.AUTOPLAY",
											false);
									startService(cacheIntent);
								}
							}
						}
						break;

					case 13:
						// Cancel caching
						if (this.playlist != null && audioCacheService != null) {
							// Cancelling needs the bound service; when it is not bound, nothing
							// happens.
							AudioItem item2 = this.playlist.getItem(trackIndex);
							if (item2 != null) {
								audioCacheService.cancelDownload(item2.uri);
							}
						}
						break;

					case 14:
					case 15:
						// Groups 14 and 15 both play the chosen track.
						playTrack(trackIndex);
						getEventName();
						getActivityTitleForAnalytics();
						break;

					case 16:
						// Pause
						if (audioService != null && this.playlist != null) {
							boolean isCurrentPlaylist =
									playlist.isSamePlaylist(audioService.getPlaylist());
							// Pause acts only on the track the service is currently playing from
							// our list. Stop below follows the same rule.
							if (isCurrentPlaylist && playlist.isCurrentIndex(trackIndex)) {
								audioService.startPosition = 0;
								audioService.setAutoStart(false);
								Intent intent =
										new Intent(
												audioService.getPauseAction(),
												null,
												this,
												audioService.getClass());
								startService(intent);
							}
						}
						break;

					case 17:
						// Stop
						if (audioService != null && this.playlist != null) {
							boolean isCurrentPlaylist =
									playlist.isSamePlaylist(audioService.getPlaylist());
							if (isCurrentPlaylist && playlist.isCurrentIndex(trackIndex)) {
								audioService.startPosition = 0;
								audioService.setAutoStart(false);
								Intent intent =
										new Intent(
												audioService.getStopAction(),
												null,
												this,
												audioService.getClass());
								startService(intent);
							}
						}
						break;

					case 18:
						// Restart
						if (audioService != null && this.playlist != null) {
							// If the track is the one playing, restart seeks it to 0; otherwise
							// restart only resets the saved cache progress. The list is redrawn if
							// either happened.
							boolean refresh = false;
							if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
									playlist.isCurrentIndex(trackIndex)) {
								audioService.startPosition = 0;
								audioService.setAutoStart(false);
								audioService.seekTo(0);
								if (audioCacheService != null) {
									audioCacheService.setProgress(
											playlist.uriAt(trackIndex),
											0);
								}
								refresh = true;
							} else if (audioCacheService != null) {
								audioCacheService.setProgress(
										playlist.uriAt(trackIndex),
										0);
								refresh = true;
							}
							if (refresh) {
								RecyclerView.Adapter adapter =
										recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
						break;

					case 19:
						// Delete from device
						if (this.playlist != null) {
							AudioItem item2 = this.playlist.getItem(trackIndex);
							if (item2 != null) {
								if (audioCacheService != null) {
									audioCacheService.deleteCachedFile(item2.uri);
								} else {
									Intent cacheIntent =
											new Intent(
													"com.quarero.Tembang.Lawas.Malaysia.AudioCache.action.DELETE",
													null,
													getApplicationContext(),
													AudioCacheService.class);
									cacheIntent.putExtra(
											"com.quarero.Tembang.Lawas.Malaysia.extra.FROM_URI",
											item2.uri);
									startService(cacheIntent);
								}
							}
						}
						break;

					default:
						// Unknown groups go to the superclass, and its answer is returned.
						return super.onContextItemSelected(item);
				}
				break;
			}
			// Every known group reports the item as handled, even if its action did nothing.
			return true;
		}

		return super.onContextItemSelected(item);
	}

// ---------- Registered Broadcast Receivers

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Turns AudioService broadcasts into updates of the title, seek bar, times, buttons and list
	 * rows, but only while the service plays this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts about another playlist are dropped, so this screen's controls keep their
			// idle state.
			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.quarero.Tembang.Lawas.Malaysia.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.quarero.Tembang.Lawas.Malaysia.extra.STATE");
				intent.getIntExtra("com.quarero.Tembang.Lawas.Malaysia.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException for an unknown name and
				// NullPointerException when the STATE extra is missing.
				AudioService.PlaybackState state =
						AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						// Preparing already shows the pause button and resets the position to
						// zero.
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTitleBlink();
						// When playback stops, the title is cleared unless it already shows
						// no_track.
						if (statusText != null &&
								!statusText.equals(
										getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;

					// Paused starts blinking the current time, while Preparing, Stopped and
					// Playing stop the blink.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;

					default:
						break;
				}
				// Every state change redraws the list so the rows can show the new state.
				RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.quarero.Tembang.Lawas.Malaysia.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are skipped until refreshPlaybackUi or a Stopped message has
				// found the seek bar.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra(
							"com.quarero.Tembang.Lawas.Malaysia.extra.SEEK_POSITION",
							0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
			}
			else if ("com.quarero.Tembang.Lawas.Malaysia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra(
						"com.quarero.Tembang.Lawas.Malaysia.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. While the service is stopped, any other text becomes
				// an empty title unless no_track is already showing.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				}
				else if (audioService != null &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
					title = "";
				}
				setTrackTitle(title);
			}
			else if ("com.quarero.Tembang.Lawas.Malaysia.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.quarero.Tembang.Lawas.Malaysia.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a missing message changes nothing.
				String errorMessage = intent.getStringExtra("com.quarero.Tembang.Lawas.Malaysia.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Handles the playlist manager's results. A loaded or expanded list becomes the activity's
	 * playlist and is synced with the service, a missing saved list triggers expansion, and an
	 * expansion error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.quarero.Tembang.Lawas.Malaysia.Audio496644.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the field changes. It is false when unbound, true when the
				// service has no list, and otherwise true only if the service's list is the same
				// playlist as our old one.
				boolean isCurrentPlaylist =
						(audioService == null ?
								false :
								(audioService.getPlaylist() == null ?
										true :
										audioService.getPlaylist().isSamePlaylist(playlist)));
				// The modes are read before the playlist is replaced, so the stored preferences
				// carry over to the new list.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist response = Audio496644_PlaylistManager.getCurrentPlaylist();
				if (response != null) {
					playlist = response;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The adopted list is written back through savePlaylist before the service is
					// updated.
					savePlaylist();
					if (isCurrentPlaylist) {
						// The list is set again after the sync, so a service that had no list, or
						// had the old same list, ends up holding this instance.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();
					if (audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
								if (blinkTimer != null) {
									blinkTimer.start();
								}
							}
						}
					}
				}
			}
			else if ("com.quarero.Tembang.Lawas.Malaysia.Audio496644.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list means expanding from the resources, which also starts the refresh
				// animation.
				expandPlaylist();
			}
			else if ("com.quarero.Tembang.Lawas.Malaysia.Audio496644.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isCurrentPlaylist =
						(audioService == null ?
								false :
								(audioService.getPlaylist() == null ?
										true :
										audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist response = Audio496644_PlaylistManager.getCurrentPlaylist();
				if (response != null) {
					playlist = response;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The animation stops whether or not the manager returned a list.
				stopRefreshAnimation();
			}
			else if ("com.quarero.Tembang.Lawas.Malaysia.Audio496644.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.quarero.Tembang.Lawas.Malaysia.Audio496644.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// Handle specific errors here
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// No feedback is shown for either result.
			if ("com.quarero.Tembang.Lawas.Malaysia.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.quarero.Tembang.Lawas.Malaysia.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	// Create our list display

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set when a track info dialog or its fetch is being restored. In that case loadPlaylist
		// below gets a maximum age of 0.
		boolean showingDialog = false;

		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio496644_activity_title);

		// The music controls layout is inflated in place of the stub. With NO_ID the inflated view
		// keeps the id from its own layout instead of taking one from the stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)  {
				stub.setVisibility(View.GONE);
			}
		}
		// Every control button sends its clicks to onClick.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Set up the list view we display the tracks in
		recyclerView =
				(RecyclerView)findViewById(R.id.recycler);
		// A fixed size lets RecyclerView skip measuring itself again when the adapter's contents
		// change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Initialize the app color
		if (appColor == -1) {
			// Computed once, and passed to AppNames.getAppName for the fallback share text.
			appColor = AppNames.getThemeColor(this);
		}

		// If we have saved state
		if (savedInstanceState != null) {
			// Track info dialog data
			showingTrackInfo =
					savedInstanceState.getBoolean("ShowingTrackInfo");
			// Records that a dialog comes back with the restored state.
			showingDialog = showingTrackInfo;
			lastBadHtml =
					savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem =
					(AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A parcelled pending item means the progress dialog was showing when the state was
			// saved.
			if (pendingTrackInfoItem != null) {
				showingDialog = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Status text
			statusText =
					savedInstanceState.getString("StatusText");
			// Shows the title text that was on screen before the activity was recreated.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// Refresh action flags
			startProgressWhenReady =
					savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction =
					savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable =
					savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Retrieve any optional configuration from the launch intent.
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// -1 means no track was requested. A recreated screen does not start the requested
			// track again.
			autoPlayTrack = savedInstanceState == null ?
					intent.getIntExtra("AutoPlayTrack", -1) : -1;
			// A launch from a notification turns off autoPlayFirst below.
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// If this is not a restart and we haven't been started by a
		//  track notification
		autoPlayFirst = (savedInstanceState == null && !fromNotification);

		// Create the playlist, or have the Playlist Manager load it if it is expandable.
		if (!Audio496644_PlaylistManager.isLoading(this)) {
			// Expandable lists go through the manager and its saved file. Fixed lists are built
			// here from the resource arrays and shown at once.
			playlistExpandable =
					Playlist.isExpandable(
							this,
							R.array.Audio496644_track_types,
							R.array.Audio496644_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Example: a fresh launch passes DateUtils.DAY_IN_MILLIS, which is 86,400,000 ms,
				// while recreating with the track info dialog open passes 0.
				loadPlaylist(
						!showingTrackInfo && !showingDialog ? DateUtils.DAY_IN_MILLIS : 0);
			}
			else {
				Playlist.PlaylistExpander expander =
						new Playlist.PlaylistExpander(this);
				expander.name = "Audio496644/playlist_931864_245788_496644";
				expander = expander.
						withResources(
								this,
								R.array.Audio496644_track_files,
								R.array.Audio496644_track_titles,
								R.array.Audio496644_track_descriptions,
								R.array.Audio496644_track_types);
				expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				// build() returns the playlist directly, so refreshList can fill the adapter right
				// away.
				playlist = expander.build();
				refreshList();
			}
		}
		else {  // Playlist is already loading
			// While a load is already running, its broadcast will deliver the list. Only a first
			// creation computes the flags, because restored state already holds them.
			if (savedInstanceState == null) {
				playlistExpandable =
						Playlist.isExpandable(
								this,
								R.array.Audio496644_track_types,
								R.array.Audio496644_track_files);
				needRefreshAction =
						playlistExpandable;
			}

			// Restarts the refresh animation for an expansion that is already in progress.
			if (Audio496644_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Initialize the ad if we have one.
		LinearLayout linearLayout =
				(LinearLayout)findViewById(R.id.contentAdLayout);
		// The content ad is loaded into the contentAdLayout container.
		AdHelper.loadContentAd(this, linearLayout);

		// Remember the display rotation
		WindowManager winManager =
				(WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = winManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Apply the theme
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {

		case TRACK_INFO_DIALOG: {
			// The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
			// reach its rows and scroll view.
			trackInfoView =
					LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog =
					new AlertDialog.Builder(this)
							.setTitle(R.string.track_info_dialog_title)
							.setView(trackInfoView)
							.setPositiveButton(
									android.R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialogInterface, int i) {
											// OK and cancel both clear showingTrackInfo, so a
											// later recreation does not restore the dialog.
											showingTrackInfo = false;
										}
									})
							.setOnCancelListener(
									new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(DialogInterface dialogInterface) {
											showingTrackInfo = false;
										}
									})
							.create();
			break;
		}

		case GETTING_TRACK_INFO_DIALOG:
			// The progress dialog is shown while onPrepareDialog's fetch runs, and showTrackInfo
			// removes it.
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(
					getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							// Cancelling the progress dialog cancels the fetch and clears its
							// state. When no task exists, nothing is cleared and the dialog closes
							// only through the cancel itself.
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								removeDialog(GETTING_TRACK_INFO_DIALOG);
							}
						}
					});
			dialog = progressDialog;
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	// Create the options menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Show or hide the Share action.
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// Display the Refresh action based on whether or not the playlist is expandable.
		if (needRefreshAction) {
			// The refresh item is kept only for expandable lists. A start that was requested
			// earlier runs now that the item exists.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Returns the result of the base class's three-argument overload, which receives the
		// inflater.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Initialize the ad if we have one.
		AdHelper.loadContentAd(
				this,
				(LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Cancel active task
		if (trackInfoTask != null) {
			// cancel(true) interrupts the thread running the fetch.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		// Get rid of track info
		pendingTrackInfoItem = null;

		// Posted work such as progressUpdater checks audioService for null, so clearing it here
		// stops their service calls.
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {

		case R.id.goto_current_track:
			// goto_current_track always answers with the no_current_track toast.
			Toast.makeText(
					this,
					R.string.no_current_track,
					Toast.LENGTH_LONG).
					show();
			handled = true;
			break;

		case R.id.shuffle_mode_on:
			// The shuffle items leave handled false, so the superclass also receives them.
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_off:
			// The repeat items do nothing without a playlist, and then the superclass receives
			// them.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.share:
			String text = "";
			// With a prepared service, the share text is its now-playing text plus the uri of a
			// remote current item. Otherwise our list's current track is described, and an empty
			// result falls back to the app name.
			if (audioService != null && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}
				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null && item2.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item2.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = describeTrack(playlist.getCurrentItem());
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to,
						AppNames.getAppName(this, appColor));
			}
			Intent shareIntent =
					new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(shareIntent);
			handled = true;
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;

		case R.id.refresh:
			// The scroll position is saved before expanding, so refreshList can restore it after
			// PLAYLIST_EXPANDED.
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		default:
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Save the position in the track list.
		saveListPosition();

		configRetained = false;
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {

		case TRACK_INFO_DIALOG: {
			// Fills the rows from the trackInfo fields. An empty value hides that row's heading,
			// divider line and text together.
			if (showingTrackInfo && trackInfoView != null) {
				// Name the track from the item
				final TextView titleTextView =
						(TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					// An empty or null title shows track_has_no_title instead.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleTextView.setText(trackInfoTitle);
					}
					else {
						titleTextView.setText(
								getString(R.string.track_has_no_title));
					}
				}

				// Artist name
				View heading =
						trackInfoView.findViewById(R.id.artist_heading);
				View line =
						trackInfoView.findViewById(R.id.artist_line);
				TextView textView =
						(TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Album name
				heading =
						trackInfoView.findViewById(R.id.album_heading);
				line =
						trackInfoView.findViewById(R.id.album_line);
				textView =
						(TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Year
				heading =
						trackInfoView.findViewById(R.id.year_heading);
				line =
						trackInfoView.findViewById(R.id.year_line);
				textView =
						(TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Shoutcast data
				heading =
						trackInfoView.findViewById(R.id.shoutcast_heading);
				line =
						trackInfoView.findViewById(R.id.shoutcast_line);
				textView =
						(TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Description
				heading =
						trackInfoView.findViewById(R.id.description_heading);
				line =
						trackInfoView.findViewById(R.id.description_line);
				textView =
						(TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView =
								(ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog's layout pass has
							// measured the new description.
							scrollView.post(
									new Runnable() {
										@Override
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
						}
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		break;

		case GETTING_TRACK_INFO_DIALOG: {
			// Starts the fetch that matches the item: remote info for a live stream, an asset file
			// descriptor for an asset, or a file path otherwise.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				// Get data from a live stream
				if (item.type.isLiveStream()) {
					// Unless this URL was the last one flagged as bad HTML
					if (isNewBadHtml(item.uri)) {
						// Keeps the item where onSaveInstanceState can parcel it until
						// showTrackInfo clears it.
						pendingTrackInfoItem = item;
						// The callback also remembers a stream whose page failed as the last bad one.
						RemoteTrackInfoTask.ExpansionCallback callback =
								new Audio496644_StreamInfoCallback(this, item);

						RemoteTrackInfoTask task =
								new RemoteTrackInfoTask(callback);
						trackInfoTask = task;

						task.execute(new String[] { item.uri });
					}

					// Else show the track info without the stream metadata
					else {
						// A stream already flagged as bad skips the fetch and shows only the
						// item's own fields.
						showTrackInfo(item, StreamInfo.empty());
					}
				}

				// Else we're dealing with a local file
				else {
					pendingTrackInfoItem = item;
					// The callback passes StreamInfo.empty(), so the dialog for a local file shows
					// the item's title and description.
					MetadataCallback callback =
							new MetadataCallback() {
								@Override
								public void onMetadata(TrackInfo trackInfo) {
									trackInfoTask = null;
									showTrackInfo(item, StreamInfo.empty());
								}
							};

					if (item.isAsset()) {
						AssetTrackInfoTask task =
								new AssetTrackInfoTask(callback);
						trackInfoTask = task;
						try {
							String fileName = item.uri;
							// Assets live under the playlist folder when one is set. Example:
							// folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
							String folder = playlist.folder;
							if (folder != null &&
									!"".equals(folder)) {
								fileName = folder + "/" + fileName;
							}
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
						} catch (IOException e) {
							// If the asset cannot be opened, the fetch state is cleared and the
							// progress dialog removed, and no track info dialog follows.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(
										new Runnable() {
											@Override
											public void run() {
												// Remove the "getting info" dialog
												removeDialog(GETTING_TRACK_INFO_DIALOG);
											}
										});
							}
						}
					} else {
						FileTrackInfoTask task =
								new FileTrackInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			}
			else {
				// With no pending item, for example after the fetch was cancelled, the progress
				// dialog is only removed.
				if (handler != null) {
					handler.post(
							new Runnable() {
								@Override
								public void run() {
									// Remove the "getting info" dialog
									removeDialog(GETTING_TRACK_INFO_DIALOG);
								}
							});
				}
			}
			break;
		}
		}
	}

	// Prepare the menu before it's displayed
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Set the Shuffle checkbox appropriately
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				// Checks the submenu item that matches the current shuffle mode.
				item =
						subMenu.findItem(
								(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
										R.id.shuffle_mode_off :
										R.id.shuffle_mode_on));
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		// Set the Repeat checkbox appropriately
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu =
					item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// OFF and any other value select the off item.
				int repeatItem = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					repeatItem = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					repeatItem = R.id.repeat_mode_all;
					break;

				default:
					break;
				}
				item = subMenu.findItem(repeatItem);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String permissions[],
			int[] grantResults) {
		switch (requestCode) {
		case REQUEST_RINGTONE:
			// An empty grantResults array, which is what an interrupted request returns, counts as
			// denied.
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case REQUEST_NOTIFICATION:
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case REQUEST_ALARM:
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// The pending request is cleared for every code, whether granted or not.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Reload or re-expand an expandable playlist
		if (playlistExpandable) {
			// Refresh ads
			AdHelper.refresh();

			// A list with status EXPANDED is expanded again, and a SAVED one is reloaded with a
			// one-day maximum age. Other statuses do nothing.
			PlaylistStatus status =
					Audio496644_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The item whose info is being fetched right now, if any
		if (pendingTrackInfoItem != null) {
			// The item whose fetch is running is parcelled so the recreated screen knows a fetch
			// was under way.
			outState.putParcelable(
					"GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		// Dialog data
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the dialog is showing. Otherwise no offset is
		// saved, and the restore reads the default of 0.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt(
						"TrackInfoScrollY",
						trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Refresh button data
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Bind to the Audio Service if we aren't bound yet.

		playerType = PodcastPreferences.getPlayerType(this);
		// serviceBinding prevents a second bind while the first one is still in progress.
		// playTrack sets the same flag when it binds.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent =
					new Intent(
							"com.quarero.Tembang.Lawas.Malaysia.audio.action.START",
							null,
							this,
							AudioService.class);
			// This intent is used only to bind, and bindService does not deliver the intent to
			// onStartCommand.
			intent.putExtra(
					"com.quarero.Tembang.Lawas.Malaysia.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// The cache service is bound again only after onStop has cleared cacheBound.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Register our Audio Service broadcast receiver

		if (audioServiceReceiver == null) {
			// Each filter lists the actions its receiver handles and adds CATEGORY_DEFAULT. The
			// receivers stay registered until onStop.
			IntentFilter filter =
					new IntentFilter("com.quarero.Tembang.Lawas.Malaysia.broadcast.STATE_CHANGED");
			filter.addAction("com.quarero.Tembang.Lawas.Malaysia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.quarero.Tembang.Lawas.Malaysia.broadcast.POSITION_CHANGED");
			filter.addAction("com.quarero.Tembang.Lawas.Malaysia.broadcast.TRACK_CHANGED");
			filter.addAction("com.quarero.Tembang.Lawas.Malaysia.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver =
					new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.quarero.Tembang.Lawas.Malaysia.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.quarero.Tembang.Lawas.Malaysia.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver =
					new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.quarero.Tembang.Lawas.Malaysia.Audio496644.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.quarero.Tembang.Lawas.Malaysia.Audio496644.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.quarero.Tembang.Lawas.Malaysia.Audio496644.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.quarero.Tembang.Lawas.Malaysia.Audio496644.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.quarero.Tembang.Lawas.Malaysia.Audio496644.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver =
					new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Set the initial playing and pause button states.
		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Write any unsaved changes

		if (playlistExpandable) {
			// The save is skipped while the manager is already writing the file.
			if (!Audio496644_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind from the Audio Service
		if (serviceBound || serviceBinding) {
			// Unbinding also covers a bind still in progress. A service that was started keeps
			// running after the unbind.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Unregister broadcast receivers
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// These views are looked up again after a restart by refreshPlaybackUi and setTrackTitle.
		trackTitleView = null;
		seekBar = null;

		// Stop any running refresh animation
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor) {
		// -1 means no toolbar color, so the controls keep their background. The status bar color
		// is still passed on as the active tint, and -1 there selects the theme color.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout linearLayout =
					(LinearLayout)findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarTheme(statusBarColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

// ---------- UI-related
	@Override
	public final void onItemClick(int index) {
		// Ignore clicks without a valid index
		if (index < 0) {
			// Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
			return;
		}

		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int index) {
		// Item ids carry the track index and groups carry the action, and onContextItemSelected
		// reads both back.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(
						6,
						index,
						Menu.NONE,
						R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also requires a phone radio.
			if (ringtoneEnabled && hasCellularPhone()) {
				menu.add(
						1,
						index,
						Menu.NONE,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(
						2,
						index,
						Menu.NONE,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(
						3,
						index,
						Menu.NONE,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(
						4,
						index,
						Menu.NONE,
						R.string.audio_context_menu_share);
			}
		}
	}

	// Brings the cache state of the playlist's items up to date in the background.

	final class CacheUpdateTask extends AsyncTask {
		// The containing activity
		Audio496644 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {

			// Check the cache state
			boolean changedDisplay = false;
			// Reads the activity's fields from the background thread, and checks for cancellation
			// once per track.
			if (activity.playlist != null && activity.audioCacheService != null) {
				// cellular holds NetworkPolicy.isCacheAllowed and wifi holds isDownloadAllowed. A
				// cached file counts as present only while cellular is true.
				boolean cellular = NetworkPolicy.isCacheAllowed();
				boolean wifi = NetworkPolicy.isDownloadAllowed();
				// If we have a player
				if (activity.audioService != null) {
					// When the service plays another list, currentItem is AudioItem.empty(), so no
					// track counts as current.
					boolean usePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem =
							(usePlaylist ?
									activity.audioService.getCurrentItem() :
									AudioItem.empty());
					int itemsCount = activity.playlist.size();
					for (int i = 0; i < itemsCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean currentTrack = item.isSameTrack(currentItem);
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem =
										activity.audioCacheService.getItem(url);
								// A downloaded entry is marked not cached when its file is missing
								// or cellular is false.
								if (cacheItem.downloaded) {
									boolean exists =
											cellular && activity.isCachedFilePresent(cacheItem.fileName);
									if (!exists) {
										activity.audioCacheService.setCached(
												url,
												false);
										changedDisplay = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists =
											cellular && activity.isCachedFilePresent(cacheItem.fileName);
									if (exists) {
										activity.audioCacheService.setCached(
												url,
												true);
									} else {
										activity.audioCacheService.setStatus(
												url,
												CacheItem.CacheState.NONE);
									}
									changedDisplay = true;
								}
								CacheItem.CacheState state = cacheItem.state;

								// Queued items start downloading only while wifi is true, and only
								// if they are cacheable and not live streams.
								if (wifi && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) &&
										(!usePlaylist || !currentTrack)) {
									// A track marked PLAYING or STREAMING that the player is not
									// on is set to STOPPED.
									activity.audioCacheService.setStatus(
											url,
											CacheItem.CacheState.STOPPED);
									changedDisplay = true;
								}
							}

							// Mirror the player's state on the current track
							if (usePlaylist && currentTrack) {
								// The current track mirrors the player: STREAMING or PLAYING while
								// it plays, PAUSED while paused. A stopped player leaves the
								// status as it was.
								CacheItem.CacheState playState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										playState = CacheItem.CacheState.STREAMING;
									} else {
										playState = CacheItem.CacheState.PLAYING;
									}
								} else if (activity.audioService.isPaused()) {
									playState = CacheItem.CacheState.PAUSED;
								} else {
									continue;
								}
								activity.audioCacheService.setStatus(url, playState);
								changedDisplay = true;
							}
						}
					}
				}
				// If we have no player
				else {
					// Without a player, only file presence is checked and play states are left
					// alone.
					int itemsCount = activity.playlist.size();
					for (int i = 0; i < itemsCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem =
										activity.audioCacheService.getItem(url);
								if (cacheItem.downloaded) {
									boolean exists =
											cellular && activity.isCachedFilePresent(cacheItem.fileName);
									if (exists) {
										continue;
									}
									activity.audioCacheService.setCached(
											url,
											false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									boolean exists =
											cellular && activity.isCachedFilePresent(cacheItem.fileName);
									if (exists) {
										activity.audioCacheService.setCached(
												url,
												true);
									} else {
										activity.audioCacheService.setStatus(
												url,
												CacheItem.CacheState.NONE);
									}
								}
								// Reaching this line means a cache flag or status was written, so
								// the display counts as changed.
								changedDisplay = true;
							}
						}
					}
				}
			}
			// The Boolean result tells onPostExecute whether to redraw the list.
			return changedDisplay;
		}

		@Override
		protected final void onPostExecute(Object newCacheState) {
			if (!isCancelled() && (Boolean)newCacheState && activity.recyclerView != null) {
				// Update our adapter
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

// ---------- Helper routines

	/**
	* Enable and set the seek bar, time texts and play and pause buttons from the service state.
	*/
	private void refreshPlaybackUi() {
		// Looked up on every call, because onStop clears the cached seek bar.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Unless our playlist is playing, the controls reset to zero and no_track, the blink
			// stops and the list redraws.
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();
				RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			seekBar.setEnabled(true);

			// An unprepared player shows zero progress, and the time texts keep their previous
			// values.
			if (audioService.isPrepared()) {
				int duration = audioService.getDuration();
				seekBar.setMax(duration);
				// The title is refreshed only when no view is cached, no text is stored or it
				// shows no_track, so an error message stays on screen.
				if (trackTitleView == null ||
						statusText == null ||
						statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int i = audioService.getPosition();
				// -1 from getPosition is shown as 0:00 with zero progress.
				if (i != -1) {
					seekBar.setProgress(i);
					setCurrentTimeText(TimeFormat.format(i));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				int totalTime = audioService.getDuration();
				String totalTimeText =
						(totalTime != -1) ?
								TimeFormat.format(totalTime) :
								"0:00";
				setTotalTimeText(totalTimeText);

				// If we're playing then (re-)start the progress bar updater
				if (audioService.isPlaying()) {
					// Starts the one-second update loop. progressUpdater reposts itself for as
					// long as the service is playing.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				seekBar.setProgress(0);
			}

			// Seek when the user drags the seek bar
			seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							// Only user drags seek. The setProgress calls made by the updater also
							// reach this listener, with fromUser false, and are skipped.
							if (fromUser && audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								// The time text follows the drag even when the service is playing
								// another list.
								setCurrentTimeText(TimeFormat.format(progress));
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

	/**
	* Provide Handler/Runnable for updating the progress bar
	*/
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Runs on the UI thread through the seek bar's postDelayed. It stops reposting once
			// playback stops, and refreshPlaybackUi starts it again.
			if (audioService != null) {
				if (seekBar != null) {
					int i = audioService.getPosition();
					if (i != -1) {
						seekBar.setProgress(i);
						setCurrentTimeText(TimeFormat.format(i));
					}
					else {
						seekBar.setProgress(i);
						setCurrentTimeText("0:00");
					}
					// If we're still playing
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Makes the current playlist the manager's current playlist and sends SAVE with the same JSON
	 * file name that loadPlaylist reads. The manager answers with a PLAYLIST_SAVED broadcast, for
	 * which PlaylistManagerReceiver does nothing.
	 */
	private void savePlaylist() {
		Intent saveIntent =
				new Intent(
						"com.quarero.Tembang.Lawas.Malaysia.Audio496644.PlaylistManager.action.SAVE",
						null,
						this,
						Audio496644_PlaylistManager.class);
		saveIntent.putExtra(
				"com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.FILENAME",
				"Audio496644_playlist.json");
		Audio496644_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	* Stop blinking the current time and make it visible again.
	*/
	private void stopTitleBlink() {
		// Does nothing until currentTimeView has been looked up, and in that case the blinker is
		// left running.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
}
