/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so other components can query progress through
 * getStatus and the isLoading, isExpanding and isSaving helpers even when no instance is running.
 * A successful load or expansion replaces the static currentPlaylist. Expansion reads that static,
 * so a load or setCurrentPlaylist must come first, and a save writes whatever it holds. Cancel
 * requests are handled in onStartCommand on the main thread, where they flag the active loader and
 * expander that onHandleIntent checks afterwards.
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

/**
 * An [android.app.IntentService] subclass for loading,
 * expanding and saving playlists
 */
public class Audio496644_PlaylistManager extends IntentService {
	
	/**
	 * Intent actions and extras
	 */
    private static final String
    	ACTION_PREFIX = "com.quarero.Tembang.Lawas.Malaysia.Audio496644.PlaylistManager.",
        ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD",
        ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND",
        ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE",
        ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL",
        ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",
        ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED",
        ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
        ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
        ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extra keys use their own prefix, which lacks the Audio496644 segment of the action prefix,
     * so senders must use these constants rather than build keys from getActionPrefix.
     */
    private static final String
        EXTRA_PREFIX = "com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.",
	    EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME",
        EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID",
        EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID",
        EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
        EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
        EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING",
        EXTRA_STATUS = EXTRA_PREFIX + "STATUS",
        EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID",
	    EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Name of the private SharedPreferences file that holds the last status under STATUS_KEY;
     * saveStatus writes it and getStatus reads it.
     */
    private static final String STATUS_NAME = "com.quarero.Tembang.Lawas.Malaysia.Audio496644.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned by the worker thread and read by onStartCommand and onDestroy on the main thread to
     * cancel work, so the main thread must see the latest instance; the same field holds the
     * loader for saving as well as loading.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a cancel request and never cleared in this class, so once it is set, every later load
     * or expand handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static and shared by every instance, written by the worker thread and by setCurrentPlaylist
     * without synchronization.
     */
    private static Playlist currentPlaylist;
    /**
     * Created in onCreate; every result is sent through it, so results stay inside the app
     * process.
     */
    private LocalBroadcastManager broadcaster;


    public Audio496644_PlaylistManager() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Audio496644_PlaylistManager");
    }
    
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }

    /**
     * Builds an explicit intent for this service. Because it sets max age 0, the load accepts a
     * file of any age, whereas a load intent without the extra is held to the one-day default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
        		ACTION_LOAD_PLAYLIST, null, context, Audio496644_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }    

    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }    
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * Reads the stored status rather than the instance field, so it works without a running
     * service. Missing preferences or a missing key give UNKNOWN, and the stored text must be a
     * PlaylistStatus name, as saveStatus writes, or valueOf throws.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences settings = wrapper.getSharedPreferences(
	    		STATUS_NAME, MODE_PRIVATE);
	    if (settings != null) {
	    	if (settings.contains(STATUS_KEY)) {
	    		status = PlaylistStatus.valueOf(settings
	    				.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
	    	}
	    }    	
    	return status;
    }
    
    /**
     * EXPANDING counts as loading here and as saving in isSaving, because an expansion can end
     * with a save.
     */
    static boolean isLoading(ContextWrapper wrapper) {
    	PlaylistStatus status = getStatus(wrapper);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper wrapper) {
    	return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper wrapper) {
    	PlaylistStatus status = getStatus(wrapper);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);    	
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, which onCreate guarantees since it runs before
        // onHandleIntent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread before the intent is queued, so a cancel reaches the loader and
    	// expander while the worker is still busy instead of waiting behind the current request.
    	// The cancel intent is still passed to super and later reaches the empty branch in
    	// onHandleIntent.
    	if (intent != null) {
        	String action = intent.getAction();
        	if (ACTION_CANCEL.equals(action)) {
        		cancelled = true;
        		if (playlistLoader != null) {
        			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        		}
        		if (playlistExpander != null) {
        			playlistExpander.cancel();
        		}
        		// Stopping the service leads to onDestroy, which repeats the cancellation on
        		// whatever is still pending or running.
        		stopSelf();
        	}
    	}
    	return super.onStartCommand(intent, flags, startId);
    }    
    
    @Override
    public void onDestroy() {
    	// Stop any load or expansion that is still running
    	if (status != PlaylistStatus.SAVING) {
        	if (playlistLoader != null) {
        		// Cancel load if it's still pending or running
        		if (playlistLoader.isPending() || playlistLoader.isRunning()) {
        			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        		}
        	}
    	}		
    	if (playlistExpander != null && 
    			(playlistExpander.isPending() || playlistExpander.isRunning())) {
    		playlistExpander.cancel();
    	}
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
        		setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Defaults to one day
            	final long maxAgeMillisecs = intent.getLongExtra(
            			EXTRA_MAX_AGE_MILLISECS, 86400000L);
            	// With no extra the maximum age is 24 × 60 × 60 × 1000 = 86,400,000 ms. A null or
            	// empty filename skips loading and reports ERROR_LOADING.
            	if (filename != null && !"".equals(filename)) {
             		final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            		// Cancellation is checked before the result, so a playlist loaded just before
            		// a cancel is dropped and currentPlaylist keeps its old value.
            		if (cancelled || 
            				(playlistLoader != null && playlistLoader.isCancelled()) ||        				
            				(playlistExpander != null &&
            					playlistExpander.isCancelled())) {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
            			broadcastError(filename, null);
            		} else if (playlist != null) {
            			// Let listeners know it has been loaded                		
                		if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static is replaced before the broadcast is sent, so receivers
                            // that call getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                			broadcaster.sendBroadcast(loadedIntent);                			
                		}
            		} else {
            			// A null playlist without a cancel means loadPlaylist set STALE, NOT_FOUND
            			// or ERROR_LOADING, and the status extra lets listeners tell which.
            			Intent loadedIntent = new Intent();
            			loadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
            			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            			loadedIntent.putExtra(EXTRA_STATUS, status.name());
            			loadedIntent.putExtra(EXTRA_FILENAME, filename);
            			broadcaster.sendBroadcast(loadedIntent);
            		}
            	} else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
            	}
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
        		setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = null;
            	// The local copy shadows the static, so the whole expansion works on one snapshot
            	// even if setCurrentPlaylist runs meanwhile.
            	final Playlist currentPlaylist = Audio496644_PlaylistManager.currentPlaylist;
            	if (currentPlaylist != null) {
                	String playlistId = currentPlaylist.id;
                	// Each id defaults to 0 when its extra is absent, and all four must name
                	// string-array resources for getStringArray below.
                	final int filesResId = intent.getIntExtra(
                			EXTRA_FILES_RES_ID, 0),
                			titlesResId = intent.getIntExtra(
                    			EXTRA_TITLES_RES_ID, 0),
                    		descriptionsResId = intent.getIntExtra(
                    			EXTRA_DESCRIPTIONS_RES_ID, 0),
                    		trackTypesResId = intent.getIntExtra(
                    			EXTRA_TRACK_TYPES_RES_ID, 0);
                	final String filename = intent.getStringExtra(EXTRA_FILENAME);
                	// A null filename passes this test, and savePlaylist then reports
                	// ERROR_SAVING.
                	boolean saveAfterExpanding = 
                		!"".equals(filename) && 
                		intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                	// A cancel that arrived before this point stops the request before any
                	// resources are read.
                	if (cancelled) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, currentPlaylist.id);
                		return;
                	} else if (currentPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                        	// The expander takes the id, title, description, genre, author and
                        	// artwork from the current playlist, and its tracks come from the four
                        	// resource arrays.
                        	playlistExpander = new Playlist.PlaylistExpander(
                        			currentPlaylist.id,
                        			currentPlaylist.title);
                        	if (playlistExpander != null) {
                            	String[] files = res.getStringArray(filesResId), 
                            		titles = res.getStringArray(titlesResId),
                            		descriptions = res.getStringArray(descriptionsResId),
                            		trackTypes = res.getStringArray(trackTypesResId);
                            	playlistExpander.description = currentPlaylist.description;
                            	playlistExpander.genre = currentPlaylist.genre;
                            	playlistExpander.author = currentPlaylist.author;
                            	playlistExpander.artwork = currentPlaylist.artwork;
                                // Expand placeholders
                            	playlist = playlistExpander
                                	.expand(files, titles, descriptions, trackTypes).build();
                        	}
                        }
                	}
                	// A cancel during expansion wins even if a playlist was built.
                	if (playlistExpander != null && 
                			playlistExpander.isCancelled()) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               			broadcastError(null, playlistId);
            		} else if (playlist != null) {
                		setStatus(PlaylistStatus.EXPANDED);
                		// This receives the expanded playlist. The static is switched to it just
                		// below.
                		AudioService.onPlaylistExpanded(playlist);
                		// Let listeners know it has been expanded                		
                		if (playlist != null) {
                    		Intent loadedIntent = new Intent();
                    		loadedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    		// Update the current playlist
                    		Audio496644_PlaylistManager.currentPlaylist = playlist;
                    		loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    		broadcaster.sendBroadcast(loadedIntent);                			
                		}
                		// The save runs on the same worker thread after the broadcast, so the
                		// status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                		if (saveAfterExpanding) {
                        	savePlaylist(playlist, filename);            			
               			}
                	} else {
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
            			broadcastError(null, playlistId);
                	}
            	} else {
            		// With no current playlist the error broadcast carries neither a filename nor
            		// a playlist id.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
        		// The save writes the static playlist. The status is set to SAVING here and again
        		// inside savePlaylist once the arguments pass the check.
        		setStatus(PlaylistStatus.SAVING);
            	Playlist playlist = currentPlaylist;
        		String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand
            }
        }
    }
    
    
    /**
     * Rejects a null playlist or a null or empty filename. Otherwise it saves through a new loader
     * that wraps the playlist, stored in the field so that onDestroy sees it and leaves it running
     * while the status is SAVING. Only an IOException is caught.
     */
    private void savePlaylist(Playlist playlist,
    		String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);            		
        } else {	            		
    		setStatus(PlaylistStatus.SAVING);                    	
        	// Create a PlaylistLoader object
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(Audio496644_PlaylistManager.this, filename);
		    		setStatus(PlaylistStatus.SAVED);
                	broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
		    		setStatus(PlaylistStatus.ERROR_SAVING);
        			broadcastError(filename, null);
                }
            }
        }
    }
    
    /**
     * The time is read before loading, and age is that time minus the file timestamp. For example,
     * with the default maximum of 86,400,000 ms and a timestamp 90,000,000 ms earlier, the file is
     * STALE and null is returned. A negative age, meaning a timestamp in the future, is also stale
     * unless the maximum is zero or less. Null is also returned on cancel, failure, a missing file
     * or an I/O error.
     */
    private Playlist loadPlaylist(String filename,
    		long maxAgeMillisecs) {
    	Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
            	long currentTimeMillisecs = System.currentTimeMillis();
        		playlistLoader.load(Audio496644_PlaylistManager.this, filename);
        		// If loading was cancelled, return a null playlist
        		if (playlistLoader.isCancelled()) {
        			return playlist;
        		}
				if (!playlistLoader.hasFailed()) {
                	long ageMillisecs = currentTimeMillisecs - playlistLoader.timestamp;
                	if (maxAgeMillisecs <= 0 || 
                		(ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
        		    	playlist = playlistLoader.getPlaylist(Audio496644_PlaylistManager.this);
                		setStatus(PlaylistStatus.FRESH);
            			// Only a fresh playlist is passed to AudioService; stale or failed loads
            			// are not reported to it.
            			AudioService.onPlaylistLoaded(playlist);
                	} else {
                		setStatus(PlaylistStatus.STALE);            		
                	}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
            } catch (FileNotFoundException e) {
        		// FileNotFoundException is a subclass of IOException, so it has to be caught first
        		// to be reported as NOT_FOUND.
        		setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Every status change goes through here, keeping the field and the stored copy in step.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	saveStatus(STATUS_KEY, status);    	
    }
    
    private void saveStatus(
        	String key,
        	PlaylistStatus status) {
        	
            SharedPreferences settings = this.getSharedPreferences(
            		STATUS_NAME, MODE_PRIVATE);
            if (settings != null) {
            	SharedPreferences.Editor editor = settings.edit();
            	if (editor != null) {
            		editor.putString(key, status.name());
            		// commit writes synchronously, so the status is stored before the following
            		// broadcast, which apply would not guarantee.
            		editor.commit();        			        		
            	}
            }
    }        

    /**
     * The saved broadcast carries only the filename, not a playlist id.
     */
    private void broadcastPlaylistSaved(String filename) {
        // Let listeners know filename has been saved
        Intent savedIntent = new Intent();
        savedIntent.setAction(ACTION_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(savedIntent);    	
    }

    /**
     * The status extra holds the value the caller has just set, so callers must call setStatus
     * before this. Filename and id extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {	
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);    		
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);    		
        }
        broadcaster.sendBroadcast(errorIntent);    	
    	
    }
    
}
