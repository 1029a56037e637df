/*
 * Shows one audio playlist with a playback control bar, and drives a bound audio service and audio
 * cache service through start intents and direct calls. The playlist is either built on the spot
 * from resource arrays or obtained through a playlist manager service. That service loads, expands
 * and saves the list, hands results back through a static shared slot and announces them with
 * local broadcasts. Three local receivers, registered in onStart and unregistered in onStop, turn
 * service and manager events into UI updates, while ServiceConnections set audioService and
 * audioCacheService, which many methods must treat as possibly null. Shuffle and repeat modes
 * persist in shared preferences and are pushed to both the activity's and the service's playlist.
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

import com.quarero.Tembang.Lawas.Malaysia.AudioService.PlaybackState;
import com.quarero.Tembang.Lawas.Malaysia.Playlist.RepeatMode;
import com.quarero.Tembang.Lawas.Malaysia.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Handles the control-bar button clicks itself, and refreshPlaylistView passes this activity three
 * times to the PlaylistAdapter constructor so row clicks and row context menus come back to
 * onItemClick and onCreateContextMenu.
 */
public class Audio496648 
extends AndromoActivity
implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener 
{
	// Constants
	//
	private static final int REQUEST_WRITE_RINGTONE = 1;
	/**
	 * Codes 1 to 3 serve twice: as the request code of the storage permission request and as the
	 * pending operation that setSoundWithPermission and onRequestPermissionsResult dispatch on.
	 * REQUEST_WRITE_SETTINGS is used only for the system write-settings screen handled in
	 * onActivityResult.
	 */
	private static final int REQUEST_WRITE_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_WRITE_ALARM_SOUND = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;
	
	// Constants - Dialogs
	//
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Managed dialog ids for showDialog and removeDialog. Showing the progress dialog (3) starts a
	 * track-info lookup in onPrepareDialog, and the lookup's result removes it and opens the info
	 * dialog (2).
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Constants - Context menu groups
	//
	private static final int CONTEXT_RINGTONE_GROUP_ID = 1;
	/**
	 * The group id selects the action in onContextItemSelected, while the menu item id carries the
	 * playlist row position. onCreateContextMenu in this class adds groups 6, 1, 2, 3 and 4; the
	 * others are still handled when a menu item carries them.
	 */
	private static final int CONTEXT_NOTIFICATION_SOUND_GROUP_ID = 2;
	private static final int CONTEXT_ALARM_SOUND_GROUP_ID = 3;
	private static final int CONTEXT_SHARE_GROUP_ID = 4;
	private static final int CONTEXT_TRACK_INFO_GROUP_ID = 6;
	private static final int CONTEXT_DOWNLOAD_AND_PLAY_GROUP_ID = 11;
	private static final int CONTEXT_DOWNLOAD_START_GROUP_ID = 12;
	private static final int CONTEXT_DOWNLOAD_CANCEL_GROUP_ID = 13;
	private static final int CONTEXT_PLAY_GROUP_ID = 14;
	private static final int CONTEXT_PLAY_FROM_LOCAL_GROUP_ID = 15;
	private static final int CONTEXT_PAUSE_GROUP_ID = 16;
	private static final int CONTEXT_STOP_GROUP_ID = 17;
	private static final int CONTEXT_RESET_GROUP_ID = 18;
	private static final int CONTEXT_DOWNLOAD_DELETE_GROUP_ID = 19;

	// Shared references
	//
	private static boolean enabled = true;
	/**
	 * Static, so it is shared by every instance of this activity; isParentReachable queries it
	 * with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	// Member data
	//
	private Playlist playlist;
	private AudioCacheApi cacheManager;
	/**
	 * Obtained from the binder in audioServiceConnection and set to null in onDestroy. It stays
	 * null until the bind completes, so callers check it before use.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True once cacheServiceConnection has connected. onStart binds the cache service only while
	 * this is false, and onStop unbinds and clears it.
	 */
	private boolean cacheBound;
	/**
	 * When this is null, download and delete requests fall back to start intents sent to
	 * AudioCacheService instead of direct calls.
	 */
	private AudioCacheService audioCacheService;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * A new task is created and executed on each cache service connection, and onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;
    private int toolbarColor;
    /**
     * Root view of the inflated track-info layout. It is created in onCreateDialog, filled in
     * onPrepareDialog, and read in onSaveInstanceState for the scroll offset.
     */
    private View trackInfoView;
    /**
     * True while the info dialog should be shown. It is saved in the bundle and cleared by the
     * dialog's OK and cancel listeners.
     */
    boolean showingTrackInfo;
    /**
     * Set only on a first launch that did not come from a notification; cleared once autoplay has
     * been attempted.
     */
    private boolean autoPlayOnStart;
    // Track information for trackInfoView
    //
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Get this so we can pass it along across screen orientation changes
    //
    AudioItem pendingItem;
    /**
     * The running info task; the progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * isNewHtml compares an item's URI with this value. A live stream whose URI equals it skips
     * the remote lookup and opens the info dialog at once. Volatile so that a write from another
     * thread is visible here.
     */
    volatile String lastHtml;

	// Playlist and track management
    //
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only while the options menu keeps the refresh action. startRefreshAnimation uses it
     * to decide whether to animate now or defer.
     */
    private MenuItem refreshMenuItem;
    
    private boolean playlistExpandable; // if this playlist should be expanded from R.array resources
    /**
     * Deferred animation request: set when a spinner is asked for before the menu exists, so
     * onCreateOptionsMenu can start it. It is also saved across recreation.
     */
    private boolean refreshAnimating;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable from resources.
     */
    private boolean needRefreshAction;
	
	// Permission request state
	//
    private int pendingRequestCode = -1;
	/**
	 * Both are -1 when no sound-setting request is waiting. Otherwise they carry the request code
	 * and row position across the permission dialog and the system settings screen.
	 */
	private int pendingTrackIndex = -1;
	
	// Audio service
	//
	private PlayerType playerType = PlayerType.STREAM;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	/**
	 * Last text written to the title view, saved in the bundle. Several methods compare it with
	 * the no_track string to decide whether the title may be replaced.
	 */
	private String statusText;
	
	/**
	 * Reused, so that a new message replaces the text of the toast on screen instead of queuing
	 * another toast.
	 */
	private Toast toast = null;
	/**
	 * applyThemeColor replaces both values from the toolbar theme or a sampled swatch; dimmedColor
	 * marks inactive shuffle and repeat states.
	 */
	private int iconColor = 0xDFFFFFFF;
	private int dimmedColor = 0xDFFFFFFF;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Stays -1 until onCreate fills it; it is passed to AppNames.getAppName for the fallback share
	 * text.
	 */
	int appNameId = -1;

	/**
	 * serviceBound turns true on connection, and serviceBindRequested prevents a second bind while
	 * one is pending. onStop unbinds when either is set and clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	
	// Permissions
	private boolean ringtoneAllowed = true;
	/**
	 * All four flags start true. They decide both which context menu entries appear and whether
	 * the selected action runs.
	 */
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;

	// Options
	private boolean showShareAction = true;
	private boolean retainingInstance;
	
	// Async controllers for UI updating
	
	// Blinks the current time while playback is paused
	private boolean blinkOn = false;
	/**
	 * Each run flips currentTimeView between visible and invisible. Playback pause calls start(),
	 * and stopTimeBlink stops it and leaves the view visible.
	 */
	private BlinkController timeBlinker = new BlinkController(
		new Runnable() {
			public void run() {
				if (currentTimeView != null) {
					// blinkOn is read before it is toggled, so the view is shown on the runs where
					// it was true and hidden on the others.
					currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
					blinkOn = !blinkOn;
				}
			}
		}
	);
	
	/**
	 * Created with the activity on the main thread, so Runnables posted to it run on the UI
	 * thread, where dialogs may be changed.
	 */
	private final Handler handler = new Handler();
    /**
     * Updates the bar and label from the service's position, then reposts itself on the seek bar
     * after 1000 ms only while the service reports playing. The chain therefore ends on its own at
     * pause or stop, or once onStop sets seekBar to null.
     */
    private Runnable progressUpdater = new Runnable() {
    
	    @Override
	    public void run() {
			if (audioService == null) {
				return;
			}

	        if (seekBar != null) {
	            // The position is fetched from the player, since the user may seek.
	            int position = audioService.getPosition();
	            // -1 means the player has no position; the bar is still set to -1 and the label
	            // shows 0:00.
	            if (position != -1) {
	                seekBar.setProgress(position);
	                setCurrentTime(TimeFormat.format(position));
	            } else {
	                seekBar.setProgress(position);
	                setCurrentTime("0:00");
	            }

	            if (audioService.isPlaying()) {
	                seekBar.postDelayed(progressUpdater, 1000);
	            }

	        }
	    }
    };
    
    private int displayRotation = -1;
    /**
     * Set in onCreate from the intent. It is reset to -1 after one attempt, in refreshPlaylistView
     * or when the service connects, whichever first has both a playlist and a service.
     */
    private int autoPlayIndex = -1;

    /**
     * Gets the description of an AudioItem, generated using title, album,
     * artist and year as available.
     * 
     * @param item
     *            The AudioItem
     * @return The description string
     */
    private String describeTrack(AudioItem item) {
    	String s = "";

    	// Example: title "Song", album empty, artist "Ana" and year "1970" give "Song (Ana,
    	// 1970)". With album "Best" as well, the result is "Song (Best, Ana, 1970)". With no
    	// metadata at all the block is just "Song".
    	if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
	        String title = item.title;
	        String album = item.album;
	        String artist = item.artist;
	        String year = item.year;
    		boolean haveMetadata;
    		
    		haveMetadata =
				((album != null) && (album.length() > 0)) ||
				((artist != null) && (artist.length() > 0)) ||
				((year != null) && (year.length() > 0));

	        if (haveMetadata) {
	            s = title + " (";

		    	boolean haveAlbum = (album != null) && (album.length() > 0);
		    	boolean haveArtist = (artist != null) && (artist.length() > 0);
		    	boolean haveYear = (year != null) && (year.length() > 0);
		    	
		    	if (haveAlbum) {
		    		s += album;
		    		if (haveArtist) {
		    			s += ", " + artist;
		    		}
		    		if (haveYear) {
		    			s += ", " + year;
		    		}
		    	} else if (haveArtist) {
		    		s += artist;
		    		if (haveYear) {
		    			s += ", " + year;
		    		}
		    	} else if (haveYear) {
		    		s += year;
		    	}

		    	s += ")";
	        } else {
	        	s = title;
	        }

	        if (item.isRemote()) {
	        	if (s.length() > 0) {
	        		s += " "; // Space between title block and URL
	        	}
	            s += item.uri; // Add URL at end of title block
	        }
        } else if ((item != null) && (item.uri != null)
                && (item.uri.length() > 0)) {
        	// A titled item never reaches here. An untitled item with a URI is described by that
        	// URI alone, and a null item or one with neither leaves s empty before formatting.
        	s = item.uri; // No title, just an URL
        }

        return getString(R.string.listening_to, s);
    }


    
    /**
     * Called once write-settings access is available, but the sound file still needs storage
     * permission. The request code and row are stored first so that the dialog listeners,
     * onRequestPermissionsResult and onActivityResult can finish or drop the pending operation.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		
		// Without storage permission the method returns after asking, either through an
		// explanation dialog first or directly. The sound is then set later from
		// onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
			            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
	            String message = getString(R.string.file_save_permission_request);

				// showConfirmDialog gives this listener to both buttons, so it switches on the
				// button id. OK requests the permission with the stored code; Cancel or any other
				// id clears the pending state so nothing runs later.
				DialogInterface.OnClickListener positiveListener =
					new DialogInterface.OnClickListener() {
					
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
						        case DialogInterface.BUTTON_POSITIVE:
			            			ActivityCompat.requestPermissions(Audio496648.this,
			            			          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
			            			          pendingRequestCode);
			            			
			    					// They will be reset in onRequestPermissionsResult()
			    					break;
		
						        case DialogInterface.BUTTON_NEGATIVE:
						        default:
						        	/* User clicked negative button */
			                        pendingRequestCode = -1;
			                        pendingTrackIndex = -1;
						        	
						            break;
							}
						}
					}; 

				DialogInterface.OnCancelListener cancelListener =
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
				        	/* User cancelled dialog */
	                        pendingRequestCode = -1;
	                        pendingTrackIndex = -1;
						}
					};
			
				showConfirmDialog(message, positiveListener, cancelListener);
			} else {
				// pendingRequestCode and pendingTrackIndex will be reset in onRequestPermissionsResult()
				
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}

			// No other way to continue if we reach here
			//
			return;

    	}
		
		// If we reach here, we have permission to set the sound
		//
		switch (requestCode) {
			// Maps the request code to a RingtoneManager type. An unknown code sets nothing, but
			// the pending state below is still cleared.
			case REQUEST_WRITE_RINGTONE:
				setSoundFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
	
			case REQUEST_WRITE_NOTIFICATION_SOUND:
				setSoundFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
				
			case REQUEST_WRITE_ALARM_SOUND:
				setSoundFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
				
			default:
				break;
		}
		
		// We have no pending operations at this point, so nullify state
		// data that was used
		//
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
    }

	/**
	 * Asks the playlist manager to load the saved playlist file with the given maximum age. The
	 * result comes back to PlaylistManagerReceiver: PLAYLIST_LOADED installs the list, and
	 * PLAYLIST_NOT_LOADED starts expansion from resources instead.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent intent = new Intent("com.quarero.Tembang.Lawas.Malaysia.Audio496648.PlaylistManager.action.LOAD", null,
				this, Audio496648_PlaylistManager.class);
		intent.putExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.FILENAME", "Audio496648_playlist.json");
		
		// Limit maximum age of the saved playlist to load
		//
		intent.putExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * Clears the pending lookup, then posts the UI work to the handler: remove the progress
	 * dialog, fill the trackInfo fields and show the info dialog. Posting keeps the dialog work on
	 * the main thread whatever thread calls this.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo trackInfo) {
		pendingTask = null;
		pendingItem = null;
		
		if (Audio496648.this.handler != null) {
			Audio496648.this.handler.post(
				new Runnable() {
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
	
						String shoutcast = "";

						// Compared by reference with StreamInfo.empty(). All listeners below pass
						// exactly that object, so the stream block stays empty for them.
						if ((trackInfo != null) && (trackInfo != StreamInfo.empty())) {
					        // With a song title from the stream, the dialog title becomes the item
					        // title, an empty line, then the song. For example, "Radio" and "Tune"
					        // give "Radio\n\nTune" where the line separator is \n.
					        String line_separator = System.getProperty("line.separator");

					        if (trackInfo.getSongTitle().length() > 0) {
								trackInfoTitle = item.title + line_separator + line_separator + trackInfo.getSongTitle();
					        } else {
								trackInfoTitle = item.title;
					        }

					        // Builds the stream status block one line per value: online or offline
					        // (any non-zero online counts as online), current and unique
					        // listeners, peak listeners, maximum listeners and bitrate.
					        shoutcast =
					        		getString((trackInfo.online) != 0 ?
					        				R.string.metadata_status_online :
											R.string.metadata_status_offline) +
							line_separator + getString(R.string.metadata_current_listeners,
									trackInfo.currentListeners, trackInfo.uniqueListeners) +
							line_separator + getString(R.string.metadata_peak_listeners,
									trackInfo.peakListeners) +
							line_separator + getString(R.string.metadata_max_listeners,
									trackInfo.maxListeners) +
							line_separator + getString(R.string.metadata_bitrate,
									trackInfo.bitrate);
						} else {
			                trackInfoTitle = item.title;
						}

						trackInfoShoutcast = shoutcast;
						// Artist, album and year are always blanked here, so onPrepareDialog hides
						// those sections for info shown through this method.
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
						// The scroll offset is reset so that each newly fetched info dialog opens
						// at the top rather than at a previous dialog's offset.
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
						
						isNewHtml(item.uri);
					}
				}
			);
		}
	}

	/**
	 * Shuffle tints the button with the full icon color, and sequential uses the dimmed color with
	 * the normal shuffle drawable. Any other value takes the default branch, which also dims the
	 * button.
	 */
	private void updateShuffleIcon(ShuffleMode mode) {
		// Update shuffle mode icon
		//
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (button != null) {
			int color;
			
			switch (mode) {
			case SHUFFLE:
				color = iconColor;
				break;
			case SEQUENTIAL:
				color = dimmedColor;
				button.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
				);
				break;
			default:
				button.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
				);
				button.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to both the activity's and the service's playlist, updates the icon and
	 * stores the mode under PLAYLIST_MODE. The service list is shuffled only when its order
	 * differs from the freshly shuffled local list, so an object shared by both is not shuffled a
	 * second time.
	 */
	private void setShuffleMode(ShuffleMode mode, String toastMessage) {
		// Make sure the shuffle order is consistent across playlist and audio
		// service
		//
		if (playlist != null) {
			playlist.shuffleMode = mode;
			
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist servicePlaylist = (audioService != null ?
				audioService.getPlaylist() : null);
		
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			
			if ((mode == ShuffleMode.SHUFFLE) &&
					((playlist == null) || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		
		updateShuffleIcon(mode);

		SharedPreferences prefs = getAudioPrefs();
		
        // Remember mode in preferences, so that we can make it the
        // default for the next time this activity is destroyed and rebuilt
        //
        if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	
        	if (editor != null) {
	        	editor.putString(
	        		"PLAYLIST_MODE",
					mode.name()
				);
	        	// commit() writes synchronously, so the next getPlaylistMode call, which reads
	        	// this preference first, already sees the new mode.
	        	editor.commit();
        	}
        }
        
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * ONE_TRACK switches to the single-repeat drawable. ALL_TRACKS and OFF share the normal
	 * drawable and differ only in the tint applied at the end.
	 */
	private void updateRepeatIcon(RepeatMode mode) {
		ImageView button = (ImageView)findViewById(R.id.indicator_repeat);

		if (button != null) {
			int color;

			switch (mode) {	
				case ALL_TRACKS:
					button.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
					);
					color = iconColor;
					button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					break;
					
				case ONE_TRACK:
					button.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)
					);
					color = iconColor;
					break;
				
				case OFF:
					button.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
					);
					color = dimmedColor;
					break;
				
				default:
					button.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
					);
					button.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Same pattern as setShuffleMode: service, then local playlist, then icon, then the
	 * REPEAT_MODE preference that getRepeatMode reads before anything else.
	 */
	private void setRepeatMode(final RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);

		final SharedPreferences prefs = getAudioPrefs();
		
        // Remember mode in preferences, so that we can make it the
        // default for the next time this activity is destroyed and rebuilt
        //
        if (prefs != null) {
        	final SharedPreferences.Editor editor = prefs.edit();
        	
        	if (editor != null) {
	        	editor.putString(
	        		"REPEAT_MODE",
					mode.name()
				);
	        	editor.commit();
        	}
        }
        
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * The same click listener serves OK and Cancel, so listeners passed here must switch on the
	 * button id. Back or an outside tap goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
    	AlertDialog.Builder alertDialogNestedBuilder = 
    			new AlertDialog.Builder(this)
        		.setMessage(message)
        		.setPositiveButton(android.R.string.ok, listener)
        		.setNegativeButton(android.R.string.cancel, listener)
        		.setOnCancelListener(cancelListener);
        
		final AlertDialog alertDialog = alertDialogNestedBuilder.create();
     
    	alertDialog.show();
	}
	
	/**
	 * Pause shows only while the service plays this activity's playlist; in every other case play
	 * shows, so playback of another playlist leaves this bar in its play state. Button references
	 * are looked up lazily and kept.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
	    boolean playing = (isPlaying && isPlayingThisPlaylist());
	    
		// Update play and pause button
		//
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False without a bound cache service or with a null or empty name; otherwise tests whether a
	 * file exists at the cache service's path for that name. CacheSyncTask calls this from its
	 * worker thread.
	 */
	private boolean cachedFileExists(String fileName) {
		return (audioCacheService != null) &&
				(fileName != null) &&
				(fileName.length() > 0) &&
				new File(audioCacheService.getCachedPath(fileName)).exists();
	}
	
	/**
	 * True for a non-null string that differs from lastHtml; while lastHtml is null, every
	 * non-null string counts as new.
	 */
	private boolean isNewHtml(String html) {
		return ((html != null) &&
				(!html.equals(lastHtml)));
	}

	/**
	 * Event name used for analytics
	 */
	private static String getEventName() {
		return ("Audio".toLowerCase() + "_event");
	}

	/**
	 * Stores the pending request, explains why access is needed, and on OK opens the system screen
	 * that manages write-settings access for this package. The answer comes back in
	 * onActivityResult under REQUEST_WRITE_SETTINGS, which re-checks access and resumes at
	 * setSoundWithPermission.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		
		String message = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener positiveListener =
			new DialogInterface.OnClickListener() {
			
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
				        case DialogInterface.BUTTON_POSITIVE: {
				        	Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
				        	intent.setData(Uri.parse("package:com.quarero.Tembang.Lawas.Malaysia"));
				        	startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
	    					break;
				        }

				        case DialogInterface.BUTTON_NEGATIVE:
				        default:
				        	/* User clicked negative button */
	                        pendingRequestCode = -1;
	                        pendingTrackIndex = -1;
				        	
				            break;
					}
				}
			}; 

		DialogInterface.OnCancelListener cancelListener =
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
		        	/* User cancelled dialog */
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
				}
			};
	
		showConfirmDialog(message, positiveListener, cancelListener);
	}

	/**
	 * Only the MEDIA_MOUNTED state counts; read-only mounted storage reports a different state and
	 * is treated as unavailable.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState()
		);
	}
	
	/**
	 * A missing telephony service counts as a phone (true); only a reported PHONE_TYPE_NONE rules
	 * the device out. This gates the ringtone entry and its action.
	 */
	private boolean isCellularPhone() {
		TelephonyManager telephonyManager = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);

		if (telephonyManager != null) {
			return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		
		return true;
	}

	/**
	 * Before API 23 (M) changing system settings needs no runtime grant, so access is assumed.
	 */
	private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        	return (Settings.System.canWrite(this));
		} else {
			return true;
		}
	}


	/**
	 * The playlist goes into the manager's static shared slot before the SAVE service starts,
	 * since the intent carries only the file name. PLAYLIST_SAVED confirms the save.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
			"com.quarero.Tembang.Lawas.Malaysia.Audio496648.PlaylistManager.action.SAVE",
			null,
			this,
			Audio496648_PlaylistManager.class
		);
		intent.putExtra(
			"com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.FILENAME",
			"Audio496648_playlist.json"
		);

		Audio496648_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Builds a playlist from an expander carrying this screen's name, stored modes and class name,
	 * puts it in the shared slot, and asks the manager to fill it from the four resource arrays
	 * and save it afterwards. The refresh spinner runs until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
			"com.quarero.Tembang.Lawas.Malaysia.Audio496648.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio496648_PlaylistManager.class
		);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		
		expander.name = "Audio496648/playlist_931864_245788_496648";
				
		expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = getRepeatMode();
		
		expander.ownerClassName = getClass().getName();
		
		Audio496648_PlaylistManager.setSharedPlaylist(expander.build());
		intent.putExtra(
			"com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio496648_track_files
		);
		intent.putExtra(
				"com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio496648_track_titles
			);
		intent.putExtra(
			"com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio496648_track_descriptions
		);
		intent.putExtra(
			"com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio496648_track_types
		);
		intent.putExtra(
			"com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.FILENAME",
			"Audio496648_playlist.json"
		);
		intent.putExtra(
			"com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true
		);

		startService(intent);
		startRefreshAnimation();
	}
	
	/**
	 * Creates the adapter on first use, otherwise hands it the current playlist, then restores the
	 * saved scroll position. With both playlist and service present, autoplay runs once: an
	 * explicit autoPlayIndex first, otherwise track 0 on a first start. Playback starts only if
	 * the service is stopped, or paused on another playlist, so a playing service is never taken
	 * over.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
				new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio496648
				)
			);
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();
		
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayIndex >= 0) {
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				
				if (audioService.isStopped() ||
						(audioService.isPaused() && !playingThisPlaylist)) {
					playTrack(autoPlayIndex);
				}
				
				autoPlayIndex = -1;
			} else {
				if (!autoPlayOnStart) {
					return;
				}

				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				
				if (audioService.isStopped() ||
						(audioService.isPaused() && !playingThisPlaylist)) {
					playTrack(0);
				}
			}

			// Cleared after the first attempt even when nothing played, so later refreshes from
			// reloads or expansions do not autoplay.
			autoPlayOnStart = false;
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Any type other than the three RingtoneManager types handled here throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		int stringId;
		
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		
		return getString(stringId);
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Checks before handing off to SetRingtoneService: storage must be mounted, the index valid,
	 * the item not a live stream, and a ringtone needs a phone. Each failure shows a long toast
	 * and stops. The service gets the item, the playlist folder and the sound type, and reports
	 * RINGTONE_SET or ERROR to SetRingtoneReceiver.
	 */
	private void setSoundFromTrack(int index, int soundType) {
    	if (!isExternalStorageMounted()) {
    		Toast.makeText(
	    		this,
	    		getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
	    		Toast.LENGTH_LONG
    		).show();
    		
			return;
    	}
    	
    	AudioItem item = null;
    	
		if (playlist != null) {			
			// An invalid index leaves item null, which ends in the could-not-get-item toast below.
			if (playlist.isValidIndex(index)) {
				item = playlist.getItem(index);
			}
			
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(
							Audio496648.this,
							getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
							Toast.LENGTH_LONG
					).show();
					
				    return;
				}
			
				if (!isCellularPhone() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
					Toast.makeText(
							Audio496648.this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG
					).show();
					
				    return;
				}
				
				Intent intent = new Intent(Audio496648.this, SetRingtoneService.class);
				
				intent.putExtra("com.quarero.Tembang.Lawas.Malaysia.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.quarero.Tembang.Lawas.Malaysia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.quarero.Tembang.Lawas.Malaysia.SetRingtoneService.RINGTONE_TYPE", soundType);
				
				Audio496648.this.startService(intent);
			} else {
				Toast.makeText(
						Audio496648.this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG
				).show();
			} // if (item == null)
		} else { // If (playlist == null)
			Toast.makeText(
					Audio496648.this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG
			).show();
		} // If (playlist == null)
	}

	/**
	 * statusText is updated even when the view cannot be found, so onSaveInstanceState still
	 * stores the latest title.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}

	/**
	 * False while the service is unbound or no playlist is loaded; otherwise
	 * Playlist.isSamePlaylist decides against the service's playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		return ((audioService != null) &&
				(playlist != null) &&
				(playlist.isSamePlaylist(audioService.getPlaylist())));
	}

	/**
	 * Null or empty messages are ignored rather than shown as a blank toast.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
	
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * -1 means no color was supplied: the toolbar theme's primary color is used when the attribute
	 * resolves, otherwise iconColor keeps its value. dimmedColor starts equal to iconColor and
	 * becomes a contrast color whenever the toolbar theme resolves. Transport buttons and texts
	 * get iconColor; shuffle and repeat get dimmedColor until their own update methods retint
	 * them.
	 */
	private void applyThemeColor(int themeColor) {
		if (themeColor != -1) {
			iconColor = themeColor;
		} else {
			final int theme = ThemeUtils.resolveResourceId(
					this,
					R.attr.toolbar_theme
				);
			
			if (theme != 0) {
				themeColor = ThemeUtils.getPrimaryColor(
						ThemeUtils.getThemedContext(this, theme)
					);
				iconColor = themeColor;
			}
		}
		
		dimmedColor = iconColor;
		
		final int theme = ThemeUtils.resolveResourceId(
				this,
				R.attr.toolbar_theme
			);

		if (theme != 0) {
			dimmedColor = ThemeUtils.getContrastColor(
					ThemeUtils.getThemedContext(this, theme),
					iconColor
				);
		}

		ImageView imageView;
		
		imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
		
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
		}
		
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
	}
    
    /**
     * Play the selected track, synchronizing the audio service to play
     * the current playlist.
     * 
     * @param position
     */
    private void playTrack(int position) {
    	if (playlist != null) {
    		// The local index changes first, even if the method returns early below.
    		playlist.setCurrentIndex(position);
    	}
    	
        AudioItem item = null;
		// The item comes from the adapter. A null item or an unbound service ends the method
		// without any request to the service.
		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		
		if (adapter != null) {
	        item = (AudioItem)adapter.getItem(position);
		}
        
        if (item == null) {
        	return;
        }
        
        if (audioService == null) {
            return;            
        }

        // The service gets this playlist before the play intent, so TRACK_INDEX refers to a
        // position in it.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoStart(false);

		Intent intent = new Intent(
			audioService.getPlayAction(),
			null,
			this,
			audioService.getClass()
		);

		intent.putExtra(
			"com.quarero.Tembang.Lawas.Malaysia.extra.TRACK_INDEX",
			position
		);
		startService(intent);
		
		// Clearing the title view reference makes updatePlaybackUi write the service's now-playing
		// text once the service is prepared.
		trackTitleView = null;

		// If the service is not bound yet, the same intent is used to bind; audioServiceConnection
		// then refreshes the UI, so updatePlaybackUi is skipped here.
		if (!serviceBound) {
			serviceBindRequested = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			return;
		}

		updatePlaybackUi();
    }

    /**
     * Negative positions are ignored.
     */
    @Override
	public void onItemClick(int position) {
    	if (position < 0) {
    		return;
    	}
    	
		playTrack(position);
		
		getEventName();
		getActivityTitleForAnalytics();
	}
	
    /**
     * Each entry uses the group id for the action and the row position as item id, which
     * onContextItemSelected reads back. The track-info entry needs a real item, and the ringtone
     * entry also needs a phone.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
    	if ((playlist == null) ||
    			(!playlist.isValidIndex(position))) {
    		return;
    	}
    	
		AudioItem item = playlist.getItem(position);
		
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(
					CONTEXT_TRACK_INFO_GROUP_ID,
					position,
					0,
					R.string.audio_context_menu_track_info
			);
    	} else {
    		menu.setHeaderTitle(R.string.audio_context_menu_title);
    	}

		if (ringtoneAllowed && isCellularPhone()) {
			menu.add(
					CONTEXT_RINGTONE_GROUP_ID,
					position,
					0,
					R.string.audio_context_menu_ringtone
			);
		}

		if (notificationAllowed) {
			menu.add(CONTEXT_NOTIFICATION_SOUND_GROUP_ID,
					position,
					0,
					R.string.audio_context_menu_notification_sound);
		}
		
		if (alarmAllowed) {
			menu.add(
					CONTEXT_ALARM_SOUND_GROUP_ID,
					position,
					0,
					R.string.audio_context_menu_alarm_sound
			);
		}
		
		if( shareAllowed ) {
			menu.add(
					CONTEXT_SHARE_GROUP_ID,
					position,
					0,
					R.string.audio_context_menu_share
			);
		}
    }
	
    @Override
    protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio496648_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
	protected boolean isToolbarEnabled() {
    	return true;
	}

    /**
     * Only the write-settings screen is handled here. If access is now granted and a request is
     * pending, the sound flow resumes at the storage permission step; otherwise the pending state
     * is dropped. The superclass still receives every result.
     */
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	switch (requestCode) {
    		case REQUEST_WRITE_SETTINGS:
    			if (canWriteSettings()) {
    				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
    					setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
    				}
    			} else {
	            pendingRequestCode = -1;
	            pendingTrackIndex = -1;
    			}
    			break;
    		
    		default:
    			break;
    	}
    	
    	super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play asks the service to play from the playlist's current index, or 0 without a playlist.
	 * Prev and next go to the service only while it plays this playlist; otherwise they move the
	 * local index and redraw the list without starting playback. Shuffle toggles, and repeat
	 * cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
	 */
	@Override
    public void onClick(View v) {
    	if (v == null) {
    		return;
    	}
    	
    	int id = v.getId();
    	Intent intent;
    	
		if (id == R.id.play) {
            if (audioService != null) {
            	// The service is handed this playlist before the intent so the index sent with it
            	// matches this list.
            	audioService.setPlaylist(playlist);
            	audioService.startPosition = 0;
        		intent = new Intent(audioService.getPlayAction(), null,
        				Audio496648.this, audioService.getClass());
    			intent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.TRACK_INDEX",
    					playlist != null ? playlist.getCurrentIndex() : 0);
    			intent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.PLAYER_TYPE", 0);
    			startService(intent);
    			
    			getEventName();
    			getActivityTitleForAnalytics();
            }
		} else if (id == R.id.pause) {
            if (audioService != null) {
        		Intent intent_2 = new Intent(audioService.getPauseAction(),
        				null, Audio496648.this, audioService.getClass());
    			startService(intent_2);
            }
		} else if (id == R.id.stop) {
            if (audioService != null) {
            	intent = new Intent(audioService.getStopAction(), null,
        				Audio496648.this, audioService.getClass());
    			startService(intent);
            }
		} else if (id == R.id.prev) {
        	if (isPlayingThisPlaylist()) {
        		intent = new Intent(audioService.getPreviousAction(), null,
        				Audio496648.this, audioService.getClass());
    			startService(intent);
        	} else if (playlist != null) {
        		playlist.previous();
            	final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            	
            	if (adapter != null) {
            		adapter.notifyDataSetChanged();
            	}
        	} else {
				Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG
				).show();
        	}
		} else if (id == R.id.next) {
        	if (isPlayingThisPlaylist()) {
        		intent = new Intent(audioService.getNextAction(), null,
        				Audio496648.this, audioService.getClass());
    			startService(intent);
        	} else if (playlist != null) {
        		playlist.advance(Playlist.AdvanceReason.MANUAL);
            	final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            	
            	if (adapter != null) {
            		adapter.notifyDataSetChanged();
            	}
        	} else {
				Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG
				).show();
        	}
		} else if (id == R.id.indicator_shuffle) {
			ShuffleMode mode = getPlaylistMode();
			
			if (mode == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			RepeatMode repeatMode = getRepeatMode();
			
			switch (repeatMode) {
				case OFF:
					setRepeatMode(
						RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
					break;
					
				case ONE_TRACK:
					setRepeatMode(
						RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
					break;
				
				case ALL_TRACKS:
					setRepeatMode(
						RepeatMode.OFF,
						getString(R.string.repeat_is_off));
					break;
				
				default:
					break;
			}
		}
    }
	
    /**
	 * Handle playlist context menu requests. Setting sounds needs the
	 * write settings and storage permissions, which may have to be requested
	 * first.
	 */
	@Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The menu item id is the row position; -1 means the item was not built from a playlist
        // row and goes to the superclass.
        final int position = menuItem.getItemId();
        
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        Intent intent = null;
        
		switch (groupId) {
			// Only the item is stored and the progress dialog shown; the lookup itself starts in
			// onPrepareDialog.
			case CONTEXT_TRACK_INFO_GROUP_ID:
				if (playlist != null) {
    				AudioItem item = playlist.getItem(position);
    				
    				if (item != null) {
        		        this.pendingItem = item;
        		        showDialog(DIALOG_GETTING_TRACK_INFO);
    				}
				}

				break;

			// Without write-settings access the system settings flow runs first; with it,
			// setSoundWithPermission continues with the storage permission step.
			case CONTEXT_RINGTONE_GROUP_ID:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(REQUEST_WRITE_RINGTONE, position);
					} else {
						requestWriteSettingsPermission(REQUEST_WRITE_RINGTONE, position);
					}
				}
				
				break;
	
			case CONTEXT_NOTIFICATION_SOUND_GROUP_ID:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(REQUEST_WRITE_NOTIFICATION_SOUND, position);
					} else {
						requestWriteSettingsPermission(REQUEST_WRITE_NOTIFICATION_SOUND, position);
					}
				}

				break;
				
			case CONTEXT_ALARM_SOUND_GROUP_ID:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(REQUEST_WRITE_ALARM_SOUND, position);
					} else {
						requestWriteSettingsPermission(REQUEST_WRITE_ALARM_SOUND, position);
					}
				}

				break;
				
			// Shares the describeTrack text as plain text through ACTION_SEND. A missing playlist
			// or item shows a toast instead, and no chooser opens.
			case CONTEXT_SHARE_GROUP_ID:
				if (shareAllowed) {
					if (playlist != null) {
					    final AudioItem item = playlist.getItem(position);
					
					    if (item != null) {
					        String desc = describeTrack(item);
					        
					    	if (desc.length() == 0) {
					    		desc = getString(R.string.listening_to, AppNames.getAppName(this, appNameId));
					    	}
								
							intent = new Intent(Intent.ACTION_SEND);
							
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, desc);
					    } else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG
							).show();
					    }
					} else {
						Toast.makeText(
								this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG
						).show();
					} // If (playlist == null)
					
					if (intent != null) {
	    	        	startActivity(intent);
	    	        }
				}
			
				break;
	
			// For a cacheable, non-live item, builds a service play intent with the row, player
			// type 0, playlist id, manager prefix, title and a saved-playlist load request, and
			// wraps it in a PendingIntent handed to the download. Each PendingIntent gets a fresh
			// RequestCodes value, so it does not match and reuse one created earlier for the same
			// target.
			case CONTEXT_DOWNLOAD_AND_PLAY_GROUP_ID:
				if (playlist != null) {			
					AudioItem item = playlist.getItem(position);
				
					if ((item != null) && item.isCacheable() && (!item.type.isLiveStream())) {
				        final int requestCode = RequestCodes.next();
       		        	final Playlist saveIt = playlist;
						String tmpTitle = item.title;
						
						// Intent that starts playback once the download has completed
						//
						Intent mIntent = new Intent("com.quarero.Tembang.Lawas.Malaysia.audio.action.PLAY",
								null,
								Audio496648.this,
								AudioService.class);
						
						mIntent.putExtra(
							"com.quarero.Tembang.Lawas.Malaysia.extra.TRACK_INDEX",
							position
						);
						mIntent.putExtra(
							"com.quarero.Tembang.Lawas.Malaysia.extra.PLAYER_TYPE",
							0
						);

						if (saveIt != null) {
							mIntent.putExtra(
								"com.quarero.Tembang.Lawas.Malaysia.extra.PLAYLIST_ID",
								saveIt.id
							);
						}
						
						mIntent.putExtra(
							"com.quarero.Tembang.Lawas.Malaysia.extra.PLAYLIST_MANAGER_PREFIX",
							Audio496648_PlaylistManager.getPrefix()
						);

						if (tmpTitle != null && !tmpTitle.isEmpty()) {
    						mIntent.putExtra(
								"com.quarero.Tembang.Lawas.Malaysia.extra.TITLE",
								tmpTitle
							);
						}

						// The saved-playlist load intent travels inside the play intent as its own
						// PendingIntent extra.
						Intent loadTmp =
							Audio496648_PlaylistManager.createLoadIntent(
								this,
								"Audio496648_playlist.json"
							);
						mIntent.putExtra(
								"com.quarero.Tembang.Lawas.Malaysia.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(
									Audio496648.this,
									RequestCodes.next(),
									loadTmp,
									0
								));

						PendingIntent pending = PendingIntent.getService(
							Audio496648.this,
							requestCode,
							mIntent,
							0
						);

						if (pending != null) {
    						// With a bound cache service the download is requested directly with
    						// the pending play intent; otherwise a DOWNLOAD intent with AUTOPLAY
    						// true carries it as AUTOPLAY_INTENT.
    						if (audioCacheService != null) {
						        audioCacheService.downloadFile(
										item.uri,
        								false, true,
        								pending
									);
    						} else {
	    	       		        intent = new Intent(
									"com.quarero.Tembang.Lawas.Malaysia.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class
								);
	    	        		    intent.putExtra(
									"com.quarero.Tembang.Lawas.Malaysia.extra.FROM_URI",
									item.uri
								);
	    	        		    intent.putExtra(
									"com.quarero.Tembang.Lawas.Malaysia.extra.AUTOPLAY",
									true
								);
	    	        		    intent.putExtra(
									"com.quarero.Tembang.Lawas.Malaysia.extra.AUTOPLAY_INTENT",
									pending
								);
	    	        		    startService(intent);
    						}

    						getEventName();
    						getActivityTitleForAnalytics();
						} else {
							Toast.makeText(
									this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG
							).show();
						}
					}
				}
				
				break;
	
			case CONTEXT_DOWNLOAD_START_GROUP_ID:
				if ((playlist != null)) {	
					AudioItem item = playlist.getItem(position);

					if ((item != null) && (item.isCacheable()) && (!item.type.isLiveStream())) {
						// Unbound cache service: the download goes through an intent with autoplay
						// off. Bound: downloadFile.
						if (audioCacheService == null) {
					        intent = new Intent(
								"com.quarero.Tembang.Lawas.Malaysia.AudioCache.action.DOWNLOAD",
								null, 
								getApplicationContext(),
								AudioCacheService.class
							);
				        
	        				intent.putExtra(
								"com.quarero.Tembang.Lawas.Malaysia.extra.FROM_URI",
								item.uri
							);
        					intent.putExtra(
								"com.quarero.Tembang.Lawas.Malaysia.extra.AUTOPLAY",
								false
							);
        					startService(intent);
						} else {
							audioCacheService.downloadFile(item.uri);
						}
					}
				}
                
				break;
	
			// Needs a bound cache service; without one the cancel is skipped and no intent is
			// sent.
			case CONTEXT_DOWNLOAD_CANCEL_GROUP_ID:
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem item = playlist.getItem(position);
				
					if (item != null) {
				        audioCacheService.cancelDownload(item.uri);
					}
				}
				
				break;
	
			// Both play groups go through playTrack with the row position.
			case CONTEXT_PLAY_GROUP_ID:
			case CONTEXT_PLAY_FROM_LOCAL_GROUP_ID:
			    playTrack(position);

			    getEventName();
			    getActivityTitleForAnalytics();
			    break;
			    
			// Pause and stop act only on the row that the service is currently playing from this
			// playlist; other rows are ignored.
			case CONTEXT_PAUSE_GROUP_ID:
				if ((audioService != null) && (playlist != null)) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						intent = new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass()
						);
						startService(intent);
					}
				}
				
				break;
				
			case CONTEXT_STOP_GROUP_ID:
				if ((audioService != null) && (playlist != null)) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						intent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass()
						);
						startService(intent);
					}
				}
			
				break;
	
			// For the row currently playing, seeks the service to 0 and resets its stored
			// progress; for any other row only the cache service's progress is reset. The list
			// redraws only when something was reset.
			case CONTEXT_RESET_GROUP_ID:
				if ((audioService != null) && (playlist != null)) {
					boolean itemCountsReset = false;

					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						
						// Reset the play position
						//
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.uriAt(position), 0);
						}
						itemCountsReset = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.uriAt(position), 0);
						itemCountsReset = true;
					}
				
					if (itemCountsReset) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				
				break;

			// Deletes the cached copy through the bound service, or through a DELETE intent when
			// the service is not bound.
			case CONTEXT_DOWNLOAD_DELETE_GROUP_ID:
				if ((playlist != null)) {
				    AudioItem item = playlist.getItem(position);
					
				    if (item != null) {
				    	if (audioCacheService == null) {
					        intent = new Intent(
								"com.quarero.Tembang.Lawas.Malaysia.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class
							);
					        
				    		intent.putExtra(
    							"com.quarero.Tembang.Lawas.Malaysia.extra.FROM_URI",
    							item.uri
    						);
				    		startService(intent);
						} else { 
				    		audioCacheService.deleteCachedFile(item.uri);
				    	}
				    }
				}	
					
				break;

			// Unknown groups go to the superclass; every handled group returns true even when a
			// guard skipped its action.
			default:
				return super.onContextItemSelected(menuItem);
		}
		
		return true;
	}

	/**
	 * Builds the control bar, list and listeners, restores dialog and title state from the bundle,
	 * settles autoplay, then obtains a playlist. A non-expandable list is built at once from
	 * resources; an expandable one is loaded through the manager. If the manager is already busy,
	 * its pending result is awaited and only the spinner resumes. Binding and receivers wait for
	 * onStart.
	 */
	@Override
	public void onCreate(Bundle icicle) {
	    super.onCreate(icicle);

	    broadcastManager = LocalBroadcastManager.getInstance(this);
	    
		// Set up activity layout
		//
	    setToolbarTitle(R.string.Audio496648_activity_title);
	    
		// The control bar is a ViewStub. Setting NO_ID keeps the inflated layout's own id, and a
		// failed inflate hides the stub.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		ImageButton imageButton;
		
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
		
		imageButton = (ImageButton)findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		
		imageButton = (ImageButton)findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		
		imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		
		// The layout must contain R.id.recycler; recyclerView is used without a null check here
		// and in several handlers.
		recyclerView = (RecyclerView)findViewById(
				R.id.recycler
		);
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
	    if (appNameId == -1) {
	    	appNameId = AppNames.getThemeColor(this);
	    }

	    boolean hadInfo = false;
	    
	    // A non-null bundle means recreation. Dialog state, track info, title text and refresh
	    // flags come back under the keys written in onSaveInstanceState.
	    if (icicle != null) {
			showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
			
			lastHtml = icicle.getString("LastBad7Html");
			
			pendingItem = (AudioItem)icicle.getParcelable("GettingTrackInfo");
			// Records that a lookup was in progress when the previous instance went away.
			hadInfo = pendingItem != null;

			// Track information
	        //
	        trackInfoTitle = icicle.getString("TrackInfoTitle");
	        trackInfoAlbum = icicle.getString("TrackInfoAlbum");
	        trackInfoArtist = icicle.getString("TrackInfoArtist");
	        trackInfoYear = icicle.getString("TrackInfoYear");
	        trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
	        trackInfoDescription = icicle.getString("TrackInfoDescription");
	        trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
			
			statusText = icicle.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
	        
			refreshAnimating = icicle
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = icicle.getBoolean("NeedRefreshAction");
			playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent triggeringIntent = getIntent();

		if (triggeringIntent != null) {
			// -1 when the intent has no "AutoPlayTrack" extra. A value of 0 or more asks for that
			// track once both the playlist and the service are ready. A recreated screen does not
			// start it again.
			autoPlayIndex = icicle == null ? triggeringIntent.getIntExtra(
				"AutoPlayTrack",
				-1
			) : -1;
			fromNotification = triggeringIntent.getBooleanExtra(
	  				"fromNotification",
	  				false
	  			);
		}

		this.autoPlayOnStart = (icicle == null) && (!fromNotification); // only do this the first time activity is shown
	            
        // While the manager is idle, expandability is decided from the track types and files
        // arrays.
        if (!Audio496648_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(
				this,
				R.array.Audio496648_track_types,
				R.array.Audio496648_track_files
			);
				
			if (playlistExpandable) {
				// Playlist must be expanded from R.array resources into a Playlist object, and
				// saved to disk.
				//
				needRefreshAction = true;
				// An open or pending info dialog forces a maximum age of 0. Otherwise a saved
				// playlist up to 24 × 3600 × 1000 = 86,400,000 ms, one day, old is allowed.
				loadPlaylist((showingTrackInfo || hadInfo ? 0L : 24 * 3600 * 1000L));
			} else {
				// A non-expandable list is built in place from the four resource arrays with the
				// stored modes and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				
				expander.name = "Audio496648/playlist_931864_245788_496648";
					
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
						R.array.Audio496648_track_files,
						R.array.Audio496648_track_titles,
						R.array.Audio496648_track_descriptions,
						R.array.Audio496648_track_types);
				resourceExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = getRepeatMode();
				
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				
				refreshPlaylistView();
			}
        } else {
			if (icicle == null) { // If this is the very first time this
									// activity is ever shown
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio496648_track_types,
						R.array.Audio496648_track_files);
			}
			
			// An expansion started by an earlier instance is still running; the spinner resumes,
			// and PLAYLIST_EXPANDED will deliver the list.
			if (Audio496648_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}

		}
        
		// Hardware volume keys control the music stream while this screen is shown.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout bannerAdView = (LinearLayout)findViewById(R.id.contentAdLayout);

		AdHelper.loadContentAd(this, bannerAdView);

		Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
		
		// -1 lets applyThemeColor derive the colors from the toolbar theme.
		applyThemeColor(-1);
	}

	/**
	 * Both dialogs are managed: built once here and refilled in onPrepareDialog on every show. The
	 * info dialog keeps its view in trackInfoView. Cancelling the progress dialog stops a running
	 * task and removes the dialog so that the next show rebuilds it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog theDialog = null;
	    
		LayoutInflater layoutInflater = null;
		
		switch (id) {
			case DIALOG_TRACK_INFO: {
				layoutInflater = LayoutInflater.from(this);
		        trackInfoView = layoutInflater
		    				.inflate(R.layout.audio_track_info, null);
		        	
		        AlertDialog.Builder nestedBuilder = new AlertDialog.Builder(this)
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
	            });
		    
		        theDialog = nestedBuilder.create();
				break;
			}
				
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog returnDialog =
					new ProgressDialog(this);
				
		        returnDialog.setMessage(getString(R.string.getting_track_info));
		        returnDialog.setIndeterminate(true);
		        
	            returnDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	                @Override
					public void onCancel(DialogInterface dialog) {
	                    if (pendingTask != null) {
	                    	// Stop retrieving track info
	   	                    pendingTask.cancel(true);
	   	                    pendingTask = null;
	   	                    pendingItem = null;
	            			removeDialog(DIALOG_GETTING_TRACK_INFO);
	                    }
	                }

	            });
				theDialog = returnDialog;
				break;
			}
			
			default: {
				theDialog = super.onCreateDialog(id);
				break;
			}
		}

		return theDialog;
	}

	/**
	 * The share item is forced onto the toolbar or removed. The refresh item is kept only when
	 * needRefreshAction is set, and a spinner requested before the menu existed starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        	shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        	shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		LinearLayout bannerAdView = (LinearLayout)findViewById(R.id.contentAdLayout);

		AdHelper.loadContentAd(this, bannerAdView);
	}

	/**
	 * Cancels the info task and drops the service reference; unbinding has already happened in
	 * onStop.
	 */
	@Override
	public void onDestroy() {
		if (pendingTask != null) {
			// Stop retrieving track info
		    pendingTask.cancel(true);
		    pendingTask = null;
		}
		pendingItem = null;

		audioService = null;
		
		super.onDestroy();
	}

	/**
	 * Repeat entries need a loaded playlist, and shuffle entries always run but stay unhandled, so
	 * the superclass also sees them. Share uses the prepared service's now-playing text plus the
	 * URI for remote items, else describes the playlist's current item, else falls back to the app
	 * name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch (item.getItemId()) {
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
				
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
				
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
	
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
	
			case R.id.goto_current_track:
				Toast.makeText(
						this,
						R.string.no_current_track,
						Toast.LENGTH_LONG
				).show();

				handled = true;
				break;
				
			case R.id.stop: {
	            if (audioService != null) {
	            	Intent intent = new Intent(audioService.getStopAction(), null,
	        				Audio496648.this, audioService.getClass());
					startService(intent);
	            }
				}
				
				handled = true;
				break;
				
			case R.id.share:
				String desc = "";
				
				if ((audioService != null) && audioService.isPrepared()) {
					String nowPlaying = audioService.getNowPlayingText();
					// The no_track placeholder is never shared as a title.
					if ((nowPlaying != null) &&
						(nowPlaying.length() > 0) &&
						(!nowPlaying.equals(getString(R.string.no_track)))) {
						desc = getString(R.string.listening_to, nowPlaying);
					}
					
					final AudioItem item2 = audioService.getCurrentItem();
					
					if ((item2 != null) && (item2.isRemote())) {
						if (desc.length() > 0) {
							desc += " ";
						}
						desc += item2.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {					
				    final AudioItem item2 = playlist.getCurrentItem();
				
				    desc = describeTrack(item2);
				}
				
				if (desc.length() == 0) {
					desc = getString(R.string.listening_to, AppNames.getAppName(this, appNameId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
		        intent.putExtra(Intent.EXTRA_TEXT, desc);
		        
		        startActivity(intent);
				handled = true;
				
				break;
			
		// The scroll position is saved before expanding so that refreshPlaylistView can scroll the
		// refreshed list back to it.
		case R.id.refresh: {
			saveListPosition();
			expandPlaylist();
			
		    getEventName();
		    getActivityTitleForAnalytics();
			handled = true;
			}
			break;
			
			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list position and playback state every time the screen leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		saveListPosition();
		
		retainingInstance = false;
	}

	/**
	 * For the info dialog, each section (artist, album, year, stream status, description) shows
	 * its heading, divider and text only when its text is non-empty. For the progress dialog it
	 * starts the right lookup for pendingItem: a remote task for live streams, an asset task for
	 * assets, a file task otherwise.
	 */
	@Override
    protected void onPrepareDialog(int id, Dialog mDialog) {
        super.onPrepareDialog(id, mDialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && (trackInfoView != null)) {
	                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                    	// An empty or missing title shows track_has_no_title instead.
                    	textView.setText((this.trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                    			trackInfoTitle :
                    				getString(R.string.track_has_no_title));
                    }

                    View trackInfoArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View trackInfoArtistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView trackInfoArtistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (trackInfoArtistHeading != null) {
                        	trackInfoArtistHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoArtistLine != null) {
                        	trackInfoArtistLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoArtistTextView != null) {
                        	trackInfoArtistTextView.setText(trackInfoArtist);
                        	trackInfoArtistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoArtistHeading != null) {
                        	trackInfoArtistHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoArtistLine != null) {
                        	trackInfoArtistLine.setVisibility(View.GONE);
                        }
                        if (trackInfoArtistTextView != null) {
                        	trackInfoArtistTextView.setVisibility(View.GONE);
                        }
                    }

                    View trackInfoAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View trackInfoAlbumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView trackInfoAlbumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (trackInfoAlbumHeading != null) {
                        	trackInfoAlbumHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoAlbumLine != null) {
                        	trackInfoAlbumLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoAlbumTextView != null) {
                        	trackInfoAlbumTextView.setText(trackInfoAlbum);
                        	trackInfoAlbumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoAlbumHeading != null) {
                        	trackInfoAlbumHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoAlbumLine != null) {
                        	trackInfoAlbumLine.setVisibility(View.GONE);
                        }
                        if (trackInfoAlbumTextView != null) {
                        	trackInfoAlbumTextView.setVisibility(View.GONE);
                        }
                    }

                    View trackInfoYearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View trackInfoYearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView trackInfoYearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (trackInfoYearHeading != null) {
                        	trackInfoYearHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoYearLine != null) {
                        	trackInfoYearLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoYearTextView != null) {
                        	trackInfoYearTextView.setText(trackInfoYear);
                        	trackInfoYearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoYearHeading != null) {
                        	trackInfoYearHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoYearLine != null) {
                        	trackInfoYearLine.setVisibility(View.GONE);
                        }
                        if (trackInfoYearTextView != null) {
                        	trackInfoYearTextView.setVisibility(View.GONE);
                        }
                    }

                    View trackInfoShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View trackInfoShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView trackInfoShoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (trackInfoShoutcastHeading != null) {
                        	trackInfoShoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoShoutcastLine != null) {
                        	trackInfoShoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoShoutcastTextView != null) {
                        	trackInfoShoutcastTextView.setText(trackInfoShoutcast);
                        	trackInfoShoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoShoutcastHeading != null) {
                        	trackInfoShoutcastHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoShoutcastLine != null) {
                        	trackInfoShoutcastLine.setVisibility(View.GONE);
                        }
                        if (trackInfoShoutcastTextView != null) {
                        	trackInfoShoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View trackInfoDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View trackInfoDescriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView trackInfoDescriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (trackInfoDescriptionHeading != null) {
                        	trackInfoDescriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoDescriptionLine != null) {
                        	trackInfoDescriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoDescriptionTextView != null) {
                        	trackInfoDescriptionTextView.setText(trackInfoDescription);
                        	trackInfoDescriptionTextView.setVisibility(View.VISIBLE);
							ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

	                        if (sv != null) {
								final ScrollView scrollView = sv;

	                        	// The scroll is posted rather than done at once, so it runs after
	                        	// the description text has been set, using the restored
	                        	// trackInfoScrollY.
	                        	sv.post(new Runnable() {
						            @Override
	                        		public void run() {
	                        			scrollView.scrollTo(0, trackInfoScrollY);
						            }
						        });
	                        }
                        }
                    } else {
                        if (trackInfoDescriptionHeading != null) {
                        	trackInfoDescriptionHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoDescriptionLine != null) {
                        	trackInfoDescriptionLine.setVisibility(View.GONE);
                        }
                        if (trackInfoDescriptionTextView != null) {
                        	trackInfoDescriptionTextView.setVisibility(View.GONE);
                        }
                    }
                } // if (trackInfoView)
            
                break;

            case DIALOG_GETTING_TRACK_INFO: {
            	// With no pending item, only the progress dialog is removed, through a posted
            	// Runnable.
            	final AudioItem item = pendingItem;

            	if (item != null) {
                   	if (item.type.isLiveStream()) {
            			// A live stream whose URI differs from lastHtml gets a
            			// RemoteTrackInfoTask; otherwise the info dialog opens at once with
            			// StreamInfo.empty().
            			if (isNewHtml(item.uri)) {
            				pendingItem = item;

            		        // The callback also remembers a stream whose page failed in lastHtml.
            		        final RemoteTrackInfoTask.ExpansionCallback listener = new ExpansionCallbackImpl(this, item);
							RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
							pendingTask = task;
							task.execute(new String[]{item.uri});
							return;
            			}

            			showTrackInfo(item, StreamInfo.empty());
            			return;
                    }

                	pendingItem = item;

    		        // For non-stream items the TrackInfo argument is not used, so the dialog shows
    		        // only the item's title and description.
    		        final MetadataCallback listener = new MetadataCallback() {
    		            @Override
						public void onMetadata(TrackInfo trackInfo) {
    		            	pendingTask = null;
    		            	showTrackInfo(item, StreamInfo.empty());
    		            }
    		        };

                	// Assets are opened relative to the playlist folder when it is non-empty; for
                	// example, folder "music" and file "a.mp3" give "music/a.mp3".
                	if (item.isAsset()) {
        		        final AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
        	        	pendingTask = task;

    					try {
                            String fileName = item.uri;
                            String folder = playlist.folder;
                            String assetPath = fileName;
		                    
		                    if ((folder != null) && !"".equals(folder)) {
                                assetPath = folder + "/" + fileName;
                            }
		                    
            				task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch(IOException e) {
                        	e.printStackTrace();
                        
            	            pendingTask = null;
            	            
        					pendingItem = null;
        					
							if (Audio496648.this.handler != null) {
								Audio496648.this.handler.post(
									new Runnable() {
										public void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
										}
									}
								);
							}
                        }

                        return;
					}

    				// All other items are read by their URI with FileTrackInfoTask.
    				FileTrackInfoTask task = new FileTrackInfoTask(listener);
    	            pendingTask = task;
    	            task.execute(new String[]{item.uri});
    	            return;
                }

				if (Audio496648.this.handler != null) {
					Audio496648.this.handler.post(
						new Runnable() {
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					);
				}
			}
					
				break;
		}
	}

	/**
	 * Checks the submenu entries matching the stored modes. OFF and any other repeat value check
	 * repeat_mode_off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		
		if (shuffleModeMenuItem != null) {
			SubMenu shuffleModeMenu = shuffleModeMenuItem.getSubMenu();

	        if (shuffleModeMenu != null) {
	        	MenuItem item = shuffleModeMenu.findItem(
	        			(getPlaylistMode() == ShuffleMode.SEQUENTIAL ?
	        					R.id.shuffle_mode_off :
	        					R.id.shuffle_mode_on
	        			)
	        	);

	            if (item != null) {
	                item.setChecked(true);
	            }
	        }
		}
		
		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		
		if (repeatModeMenuItem != null) {
			SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();

	        if (repeatModeMenu != null) {
	        	RepeatMode repeatMode = getRepeatMode();
	        	int itemId = R.id.repeat_mode_off;
	            
	            switch (repeatMode) {
					case ONE_TRACK:
			        	itemId = R.id.repeat_mode_single;
			        	break;
			        	
					case ALL_TRACKS:
			        	itemId = R.id.repeat_mode_all;
			        	break;
			        	
					default:
						break;
				}
	            
	            MenuItem item = repeatModeMenu.findItem(itemId);

	            if (item != null) {
	                item.setChecked(true);
	            }
	        }
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

    /**
     * Handle the result of permission requests.
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		// Set the ringtone, notification or alarm sound in response to permission
		// having been granted since the time we attempted to do so.
    	//
		switch (requestCode) {
		// Only the first grant result is examined, since each request asks for the single storage
		// permission. A denial sets nothing, and the row comes from pendingTrackIndex stored
		// before the request.
		case REQUEST_WRITE_RINGTONE: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
		}
			break;

		case REQUEST_WRITE_NOTIFICATION_SOUND: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
		}
			break;
					
		case REQUEST_WRITE_ALARM_SOUND: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
		}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

        // We have no pending operations at this point, so nullify state
        // data that was used
        //
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

	/**
	 * For an expandable list coming back from the stopped state: status EXPANDED runs expansion
	 * again, SAVED reloads the file with the one-day limit, and other statuses only refresh the
	 * ad.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdHelper.refresh();

			final PlaylistStatus status =
				Audio496648_PlaylistManager.getStatus(this);
			
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 3600 * 1000L);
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
		retainingInstance = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores every value onCreate restores. The info dialog's scroll offset is read from its view
	 * at this moment and only while it is showing; otherwise TrackInfoScrollY is absent and
	 * onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		
		if (pendingItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingItem);
		}
		
		bundle.putString("LastBad7Html", lastHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		if ((showingTrackInfo) && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        
        bundle.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        bundle.putString("StatusText", statusText);
	}
	
	/**
	 * Binds the audio service once per start-stop cycle and the cache service, registers the three
	 * local receivers if they are missing, then refreshes the playback UI, which shows the idle
	 * state until the service connects.
	 */
	@Override
	public void onStart() {
		super.onStart();
	
        playerType = PodcastPreferences.getPlayerType(this);
		
		if ((!serviceBound) && (!serviceBindRequested)) {
			// Bind to the Audio service
			//
			serviceBindRequested = true;

			// The START action with player type 0 serves as the bind intent; BIND_AUTO_CREATE
			// creates the service if it is not running.
			Intent intent = new Intent("com.quarero.Tembang.Lawas.Malaysia.audio.action.START", null, this, AudioService.class);
	    	
	    	intent.putExtra("com.quarero.Tembang.Lawas.Malaysia.extra.PLAYER_TYPE", 0);

	    	bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.quarero.Tembang.Lawas.Malaysia.broadcast.STATE_CHANGED");
			filter.addAction("com.quarero.Tembang.Lawas.Malaysia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.quarero.Tembang.Lawas.Malaysia.broadcast.POSITION_CHANGED");
			filter.addAction("com.quarero.Tembang.Lawas.Malaysia.broadcast.TRACK_CHANGED");
			filter.addAction("com.quarero.Tembang.Lawas.Malaysia.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver,
						filter
				);
			}
		}
		
		if (setRingtoneReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.quarero.Tembang.Lawas.Malaysia.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.quarero.Tembang.Lawas.Malaysia.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver,
						filter
				);
			}
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.quarero.Tembang.Lawas.Malaysia.Audio496648.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.quarero.Tembang.Lawas.Malaysia.Audio496648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.quarero.Tembang.Lawas.Malaysia.Audio496648.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.quarero.Tembang.Lawas.Malaysia.Audio496648.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.quarero.Tembang.Lawas.Malaysia.Audio496648.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver,
						filter
				);
			}
		}
		
		updatePlaybackUi();
	}
	
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds both services, unregisters the receivers and drops cached views; onStart
	 * redoes each of these. With seekBar null, progressUpdater stops rescheduling itself.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		if (playlistExpandable &&
				(!Audio496648_PlaylistManager.isSavingOrExpanding(this))) {
			savePlaylist();
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

        if (serviceBound || serviceBindRequested) {
        	unbindService( audioServiceConnection );
        	serviceBound = false;
        	serviceBindRequested = false;
        }
        if (cacheBound) {
        	unbindService( cacheServiceConnection );
        	cacheBound = false;
        }
        
        if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
        }
		
        if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        
		stopRefreshAnimation();
	}
	
	/**
	 * -1 means no sampled color; otherwise the control bar takes it as background. The swatch
	 * color always goes to applyThemeColor, where -1 again falls back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int sampledColor, int swatchColor)
	{
        if (sampledColor != -1) {
        	toolbarColor = sampledColor;

			LinearLayout controlsBar = (LinearLayout)
				findViewById(R.id.music_controls);
			
			if (controlsBar != null) {
				controlsBar.setBackgroundColor(toolbarColor);
			}
		}
        
        applyThemeColor(swatchColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Broadcasts are ignored unless the service plays this playlist, so the screen mirrors
	 * playback of its own list only. STATE_CHANGED maps the state to buttons, seek bar, title and
	 * pause blink, then redraws the list. POSITION_CHANGED moves the bar, NOW_PLAYING_TEXT_CHANGED
	 * sets the title, and ERROR shows its message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			if (!isPlayingThisPlaylist()) {
				return;
			}
			
			if ("com.quarero.Tembang.Lawas.Malaysia.broadcast.STATE_CHANGED".equals(action)) {
				String mStateString =
					intent.getStringExtra("com.quarero.Tembang.Lawas.Malaysia.extra.STATE");
				intent.getIntExtra("com.quarero.Tembang.Lawas.Malaysia.extra.PLAYER_TYPE", 0);
				// A null STATE extra or a name that is not a PlaybackState makes valueOf throw.
				PlaybackState state =
					PlaybackState.valueOf(mStateString);
				
				switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
				
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(
									R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopTimeBlink();
						
						// On stop the title is cleared unless it already reads no_track.
						if ((statusText != null) &&
								(!statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}
						
						break;
		
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
		
						break;
					
					case Paused:
						updatePlayPauseButtons(false);
						if (timeBlinker != null) {
							timeBlinker.start();
						}
						
						break;
							
					default:
						break;
				}
				
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				
	            if (adapter != null) {
	            	adapter.notifyDataSetChanged();
	            }
			} else if ("com.quarero.Tembang.Lawas.Malaysia.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position =
						intent.getIntExtra("com.quarero.Tembang.Lawas.Malaysia.extra.SEEK_POSITION", 0);
					
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
			} else if ("com.quarero.Tembang.Lawas.Malaysia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String newText =
					intent.getStringExtra(
						"com.quarero.Tembang.Lawas.Malaysia.extra.NOW_PLAYING_TEXT");

				// Empty text becomes no_track. Non-empty text received while the service is
				// stopped and a title other than no_track is shown becomes empty instead; in every
				// other case the new text is shown.
				if ((newText == null) || (newText.length() == 0)) {
					newText = getString(R.string.no_track);
				} else {
					if ((audioService != null) &&
							(audioService.getPlaybackState() == PlaybackState.Stopped) &&
							(statusText != null) &&
							(!statusText.equals(getString(R.string.no_track)))) {
						newText = "";
					} // else just announce the new track title
				}

				setTrackTitle(newText);
			} else if ("com.quarero.Tembang.Lawas.Malaysia.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			} else if ("com.quarero.Tembang.Lawas.Malaysia.broadcast.ERROR".equals( action )) {
				String message = intent.getStringExtra("com.quarero.Tembang.Lawas.Malaysia.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * LOADED and EXPANDED both take the list from the manager's shared slot, reapply the stored
	 * modes, sync it into the service, redraw and update icons. LOADED also saves the list and
	 * refreshes the playback UI; EXPANDED stops the spinner. NOT_LOADED starts expansion, and an
	 * ERROR carrying ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.quarero.Tembang.Lawas.Malaysia.Audio496648.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The service keeps playing the old playlist only if it plays another one
				//
				boolean updateService = !((audioService == null) ||
					((audioService.getPlaylist() != null) &&
					!audioService.getPlaylist().isSamePlaylist(playlist)));
				
				final RepeatMode repeatMode = getRepeatMode();
		        final ShuffleMode shuffleMode = getPlaylistMode();

				// Retrieve playlist from static PlaylistManager location
				//
				Playlist tmpPlaylist =
						Audio496648_PlaylistManager.getSharedPlaylist();
						
				if (tmpPlaylist != null) {
					playlist = tmpPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
		            
		            refreshPlaylistView();
		            
		            updateShuffleIcon(getPlaylistMode());
					updateRepeatIcon(getRepeatMode());
		
					savePlaylist();

		            if (updateService) {
			            audioService.setPlaylist(playlist);
			            audioService.startPosition = 0;
		            }

			        updatePlaybackUi();

			        // updatePlaybackUi does not start the pause blink, so it is restarted here
			        // when the service holds this list paused.
			        if ((audioService != null) && (isPlayingThisPlaylist()) &&
			        		(audioService.getPlaybackState() == PlaybackState.Paused)) {
						if (timeBlinker != null) {
							timeBlinker.start();
						}
			        }
				}
			} else if ("com.quarero.Tembang.Lawas.Malaysia.Audio496648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.quarero.Tembang.Lawas.Malaysia.Audio496648.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = !((audioService == null) ||
					((audioService.getPlaylist() != null) &&
					!audioService.getPlaylist().isSamePlaylist(playlist)));
				
				final RepeatMode repeatMode = getRepeatMode();
		        final ShuffleMode shuffleMode = getPlaylistMode();

				// Retrieve playlist from static PlaylistManager location
				//
				Playlist tmpPlaylist =
						Audio496648_PlaylistManager.getSharedPlaylist();
						
				if (tmpPlaylist != null) {
					playlist = tmpPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
		            
		            refreshPlaylistView();
		            
		            updateShuffleIcon(getPlaylistMode());
		            updateRepeatIcon(getRepeatMode());

		        	if (updateService) {
			            audioService.setPlaylist(playlist);
			            audioService.startPosition = 0;
		            }
				}
		        
				// Stop any spinners and such, so we can interact with the playlist or quit
				//
				stopRefreshAnimation();
			} else if ("com.quarero.Tembang.Lawas.Malaysia.Audio496648.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Confirmation that the shared playlist has been saved
				//
			} else if ("com.quarero.Tembang.Lawas.Malaysia.Audio496648.PlaylistManager.broadcast.ERROR".equals(action)) {
				String stringStatus =
					intent.getStringExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.STATUS");
				
				if (stringStatus != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
					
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
			final String action = intent.getAction();

			if ("com.quarero.Tembang.Lawas.Malaysia.SetRingtoneService.RINGTONE_SET".equals(action)) {
				;
			} else if ("com.quarero.Tembang.Lawas.Malaysia.SetRingtoneService.ERROR".equals(action)) {
				;
			}
		}
	}

	/**
	 * Synchronizes the cache states of the playlist items with the cached
	 * files and the playback state, and refreshes the list when anything changed.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * Set by cacheServiceConnection right after construction and before execute();
		 * doInBackground reads it without a null check.
		 */
		Audio496648 activity;
		
		@Override
		protected void onCancelled() {
		}
	
		/**
		 * Runs on the UI thread; the list redraws only when the background pass changed something
		 * and the task was not cancelled.
		 */
		@Override
		protected void onPostExecute(Boolean refresh) {
			if (!this.isCancelled() && refresh && (activity.recyclerView != null)) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		/**
		 * Walks the playlist on a worker thread, reading activity fields and calling the cache
		 * service. Downloaded flags are reconciled with files on disk. With the audio service
		 * bound, queued items are downloaded when allowed, stale PLAYING or STREAMING rows become
		 * STOPPED, and the active row gets STREAMING, PLAYING or PAUSED. Cancellation is checked
		 * before each row.
		 */
		@Override
	    protected Boolean doInBackground(Void... args) {
			boolean changed = false;
			
			if ((activity.playlist == null) ||
					(activity.audioCacheService == null)) {
				return changed;
			}

			final boolean cacheAvailable =
					NetworkPolicy.isCacheAllowed();
			final boolean downloadAllowed =
					NetworkPolicy.isDownloadAllowed();

			if (activity.audioService != null) {
				boolean playingThisPlaylist =
						activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				// When the service plays another playlist, AudioItem.empty() is the active item
				// that each row is compared with.
				AudioItem activeItem = (playingThisPlaylist ?
					activity.audioService.getCurrentItem() :
					AudioItem.empty()
				);
				int count = activity.playlist.size();
				
				for (int i = 0; (i < count) && (!isCancelled()); i++) {
					AudioItem item = activity.playlist.getItem(i);
					
					if (item == null) {
						continue;
					}
					
					String sourcePath = item.uri;
					boolean isActiveItem = item.isSameTrack(activeItem);

					if (activity.audioCacheService.hasItem(sourcePath)) {
						CacheItem cacheItem =
							activity.audioCacheService.getItem(sourcePath);
						
						// A row flagged downloaded whose file is missing, or whose cache is not
						// allowed by policy, is unflagged. A row in DOWNLOADED state without the
						// flag is flagged if its file exists, otherwise reset to NONE; either way
						// changed is set.
						if (cacheItem.downloaded) {
							if (!(cacheAvailable && activity.cachedFileExists(cacheItem.fileName))) {
								activity.audioCacheService.setCached(
									sourcePath,
									false
								);
								
								changed = true;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							if (cacheAvailable && activity.cachedFileExists(cacheItem.fileName)) {
								activity.audioCacheService.setCached(
									sourcePath,
									true
								);
							} else { // If it doesn't exist, mark it not downloaded
								activity.audioCacheService.setStatus(
									sourcePath,
									CacheItem.CacheState.NONE
								);
							}
							
							changed = true;
						}

						CacheItem.CacheState state = cacheItem.state;

						// Queued rows start downloading only when policy allows downloads and the
						// item is cacheable and not a live stream; this path does not set changed.
						if (downloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
							// Queued for download
							//
							if (item.isCacheable() &&
									(!item.type.isLiveStream())) {
								activity.audioCacheService.downloadFile(
									item.uri
								);
							}
						} else if (((state == CacheItem.CacheState.PLAYING) ||
								(state == CacheItem.CacheState.STREAMING)) &&
								((!playingThisPlaylist) ||
								(!isActiveItem))) {
							activity.audioCacheService.setStatus(
								sourcePath,
								CacheItem.CacheState.STOPPED
							);
				
							changed = true;
						}
					}
							
					// The active row takes its state from the service; when the service is neither
					// playing nor paused, continue skips setting changed.
					if (playingThisPlaylist && isActiveItem) {
						if (activity.audioService.isPlaying()) {
							if (activity.audioService.isStreaming()) {
								activity.audioCacheService.setStatus(
									sourcePath,
									CacheItem.CacheState.STREAMING
								);
							} else {
								activity.audioCacheService.setStatus(
									sourcePath,
									CacheItem.CacheState.PLAYING
								);
							}
						} else if (activity.audioService.isPaused()) {
							activity.audioCacheService.setStatus(
								sourcePath,
								CacheItem.CacheState.PAUSED
							);
						} else {
							continue;
						}

						changed = true;
					}
				}
			} else {
				// Audio service isn't bound; only check the cached files
				//
				int count = activity.playlist.size();

				// Same file reconciliation as above without playback states; continue skips rows
				// whose flag already matches the disk.
				for (int i = 0; (i < count) && (!isCancelled()); i++) {
					AudioItem item = activity.playlist.getItem(i);
					
					if (item == null) {
						continue;
					}
					
					String sourcePath = item.uri;

					if (activity.audioCacheService.hasItem(sourcePath)) {
						CacheItem cacheItem =
							activity.audioCacheService.getItem(sourcePath);
						
						if (cacheItem.downloaded) {
							if (cacheAvailable && activity.cachedFileExists(cacheItem.fileName)) {
								continue;
							}

							// If it doesn't exist, clear the flag
							activity.audioCacheService.setCached(
								sourcePath,
								false
							);
						} else {
							if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
								continue;
							}

							if (cacheAvailable && activity.cachedFileExists(cacheItem.fileName)) {
								activity.audioCacheService.setCached(
									sourcePath,
									true
								);
							} else { // If it doesn't exist, mark it not downloaded
								activity.audioCacheService.setStatus(
									sourcePath,
									CacheItem.CacheState.NONE
								);
							}
						}

						changed = true;
					}
				}
			}
			
			return changed;
	    }
	}

	/**
	 * Hands newPlaylist to the service while keeping playback on the same item. Callers assign
	 * playlist = newPlaylist first, so isEqualTo compares with the new list. If the service holds
	 * a different playlist, the method returns without touching it. If the service has no
	 * playlist, it simply gets the new one.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
            Playlist serviceList = audioService.getPlaylist();
            
            if (serviceList != null) {
            	Playlist.prepare();

            	if (!serviceList.isEqualTo(playlist)) {
            		if (!serviceList.isSamePlaylist(newPlaylist)) {
            			return;
            		}

        			// The service's index is trusted only while the new list has the item the
        			// service is playing there. Otherwise the playing item is looked up in the new
        			// list, first by equality and then by URI.
        			int servicePosition = serviceList.getCurrentIndex();
        			
                	// Example: the service plays index 3. If newPlaylist.getItem(3) is the same
                	// item, 3 is kept. If the item moved to 5, indexOf finds 5. If only its URI
                	// matches, at 7, then 7 is used.
                	if ((servicePosition == -1) ||
                			// See if we're still playing the same item
                			//
		            	!AudioItem.areSame(
						newPlaylist.getItem(servicePosition),
						audioService.getCurrentItem()
		            	)
				) {
						AudioItem oldItem = audioService.getCurrentItem();
						if (oldItem != null) {
							servicePosition = newPlaylist.indexOf(oldItem);
							
							if (servicePosition == -1) {
								// Try to find the previous track by its URI
								servicePosition =
										newPlaylist.indexOfUri(oldItem.uri);
							}
						} else {
							servicePosition = -1;
						}
                	}
                	
        			// -1, when nothing matched or no item is playing, fails isValidIndex, so
        			// newPlaylist keeps its own current index.
        			if (newPlaylist.isValidIndex(servicePosition)) {
	                	newPlaylist.setCurrentIndex(servicePosition);
					}
            	}
            	// The service's playback state is copied so that saveListPosition stores what the
            	// service is doing.
            	newPlaylist.playbackState = audioService.getPlaybackState();
    		}

    		audioService.setPlaylist(newPlaylist);
    		audioService.startPosition = 0;
		}
	}

	/**
	 * Needs currentTimeView to be known. After stopping, the view is left visible whatever phase
	 * the blink was in.
	 */
	private void stopTimeBlink() {
		if ((timeBlinker != null) && (currentTimeView != null)) {
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks the seek bar up again on each call. For this playlist in the service, it enables the
	 * bar, fills max, position, total time and title from a prepared service, starts
	 * progressUpdater while playing, and lets user drags seek. Otherwise it resets the bar, times
	 * and title to the idle no_track state and redraws the list.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		if (seekBar != null) {
			if ((audioService != null) && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
			
				if (audioService.isPrepared()) {
					int duration = audioService.getDuration();
					
					seekBar.setMax(duration);
		            if ((trackTitleView == null) ||
		            		(statusText == null) ||
		            		(statusText.equals(getString(R.string.no_track)))) {
		            	setTrackTitle(audioService.getNowPlayingText());
		            }
		
					int position = audioService.getPosition();
					
		            if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					duration = audioService.getDuration();

					if (duration != -1) {
						setTotalTime(TimeFormat.format(duration));
					} else {
						setTotalTime("0:00");
					}

		            if (audioService.isPlaying()) {
		                seekBar.postDelayed(progressUpdater, 1000);
		            }
				} else {
					seekBar.setProgress(0);
				}
				
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				  public void onProgressChanged(SeekBar v, int pos, boolean user) {
				    // Only user drags seek, and only while this playlist plays in the service; the
				    // time label follows the thumb either way.
				    if (user && (audioService != null)) {
				      if (isPlayingThisPlaylist()) {
						audioService.seekTo(pos);
					  }

					  setCurrentTime(TimeFormat.format(pos));
				    }
				  }
				  public void onStartTrackingTouch(SeekBar v) { }
				  public void onStopTrackingTouch(SeekBar v) { }
				});
				
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();

				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Expands the refresh action view when the menu item exists; otherwise records the request in
	 * refreshAnimating for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		} else {
			refreshAnimating = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
		
		refreshAnimating = false;
	}

	/**
	 * Reads the activity-private preference written by saveListPosition, defaulting to row 0 when
	 * nothing was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
		
		if (preferences != null) {
			int listIndex = preferences.getInt(
					"listIndex",
					0
				);
			
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the first fully visible row, 0 when none is fully visible, plus the playlist's
	 * playback state name and current index.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			
			if (listIndex == -1) {
				listIndex = 0;
			}
			
			final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
			
	        if (preferences != null) {
	        		final SharedPreferences.Editor editor = preferences.edit();
	        	
	        	if (editor != null) {
	        		editor.putInt(
	        			"listIndex",
	        			listIndex
	        		);
					
					// Playback state
					//
					if (playlist != null) {
						editor.putString(
							"playerState",
							playlist.playbackState.name()
						);
						editor.putInt(
							"currentTrack",
							playlist.getCurrentIndex()
						);
					}
					
	        		editor.commit();
	        	}
	        }
		}
	}

	/**
	 * A named preference file holding the shuffle and repeat modes, separate from the
	 * activity-private preferences used for the list position.
	 */
	private SharedPreferences getAudioPrefs() {
		return getSharedPreferences(
			"com.quarero.Tembang.Lawas.Malaysia.AudioActivity",
			Context.MODE_PRIVATE
		);
	}

	/**
	 * readPlaylistModePref defaults to SEQUENTIAL, so it returns null only if getAudioPrefs does.
	 * The playlist, service and SEQUENTIAL fallbacks apply only then.
	 */
	private ShuffleMode getPlaylistMode() {
		ShuffleMode mode = readPlaylistModePref();
		
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		
		return mode;
	}

	private RepeatMode getRepeatMode() {
		RepeatMode mode = readRepeatPref();
		
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		
		return mode;
	}

	/**
	 * valueOf throws if the stored string is not a ShuffleMode name.
	 */
	private ShuffleMode readPlaylistModePref() {
		SharedPreferences preferences = getAudioPrefs();
		ShuffleMode mode = null;
		
		if (preferences != null) {
			mode = ShuffleMode.valueOf(
					preferences.getString(
						"PLAYLIST_MODE",
						ShuffleMode.SEQUENTIAL.name()
					)
				);
		}
		
		return mode;
	}

	private RepeatMode readRepeatPref() {
		SharedPreferences preferences = getAudioPrefs();
		RepeatMode mode = null;
		
		if (preferences != null) {
			mode = RepeatMode.valueOf(
					preferences.getString(
						"REPEAT_MODE",
						RepeatMode.OFF.name()
					)
				);
		}
		
		return mode;
	}

	/**
	 * On connect it stores the service, refreshes the UI and pause blink, then reconciles
	 * playlists. If the service already holds a non-empty copy of the same playlist, the activity
	 * adopts the service's object; otherwise the service gets the activity's playlist. Pending
	 * autoplay then runs: an explicit index first, else track 0 on a first start.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
	    @Override
	    public void onServiceConnected(ComponentName className, IBinder service) {
	    	audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
	    	serviceBound = true;

	        updatePlaybackUi();
	        
	        if ((audioService != null) && isPlayingThisPlaylist()) {
	        	if (audioService.getPlaybackState() == PlaybackState.Paused) {
	    			if (timeBlinker != null) {
						timeBlinker.start();
					}
	        	}
	        }
	        
	        // Let the audio service know the current playlist
	        //
	        if ((playlist != null) && (audioService != null)) {
    			Playlist serviceList = audioService.getPlaylist();
    			
	        	if ((serviceList != null) && (serviceList.size() != 0)) {
        			if (playlist.isSamePlaylist(serviceList)) {
                		playlist = serviceList; // May be changed from other instances
                		audioService.startPosition = 0;
                		
                		audioService.setAutoStart(false);
                		
    		            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    		            
    		            if (adapter != null) {
        		            adapter.setPlaylist(serviceList);
    		            }
                	}
                } else {
                	audioService.setPlaylist(playlist);
                	audioService.startPosition = 0;
            		audioService.setAutoStart(false);
                }
	        
	            if (autoPlayIndex >= 0) {
	            	playTrack(autoPlayIndex);
	            	autoPlayIndex = -1;
	            	autoPlayOnStart = false;
	            } else if (autoPlayOnStart) {
	            	playTrack(0);	            	
	            	autoPlayOnStart = false;
	            }
	        }

		    updateShuffleIcon(getPlaylistMode());
			updateRepeatIcon(getRepeatMode());
	    }

	    // Only the flag is cleared; audioService keeps the old reference until onDestroy.
	    @Override
	    public void onServiceDisconnected(ComponentName className) {
	    	serviceBound = false;
	    }
	};

	/**
	 * On connect it records the cache service, selects the shared cache file, merges this
	 * activity's file into it, then starts a CacheSyncTask to reconcile the row states.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
	    @Override
	    public void onServiceConnected(ComponentName className, IBinder service) {
	    	audioCacheService =
	    		(AudioCacheService)((ServiceBinder)service).serviceReference.get();
	    	
	        cacheBound = true;
	        
	        // The current cache file is set before the per-activity file is passed to
	        // mergeCacheFile.
	        audioCacheService.setCurrentFile("audio_cache.dat");
        	audioCacheService.mergeCacheFile("Audio496648_cache.dat");
        	cacheSyncTask = new CacheSyncTask();
        	cacheSyncTask.activity = Audio496648.this;
        	cacheSyncTask.execute();
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName className) {
	    	cacheBound = false;
	    	cacheManager = null;
	    }
	};
}
