/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action: LOAD goes through loadPlaylist, EXPAND builds a new playlist from four string-array
 * resources, and SAVE goes through savePlaylist, either directly or after a successful expand.
 * Each status change is written to the status field and to shared preferences, so the static
 * helpers can read it from any context. Playlists pass between requests and callers through the
 * static sharedPlaylist field, while a CANCEL intent is caught in onStartCommand so it can reach
 * the loader or expander during a running request.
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

public class Audio496648_PlaylistManager extends IntentService {
	/**
	 * In-memory copy of the last status set; error broadcasts read it, and onDestroy checks it. It
	 * is volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes it on the worker thread.
	 */
	private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
	/**
	 * Holds the most recently loaded or expanded playlist; EXPAND and SAVE read it, so EXPAND ends
	 * with ERROR_EXPANDING if nothing was loaded or set first.
	 */
	private static Playlist sharedPlaylist;
	
	/**
	 * Volatile so a CANCEL handled on the main thread sees the loader or expander the worker
	 * thread created most recently.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Set by a CANCEL intent; nothing shown resets it, so later LOAD and EXPAND requests in the
	 * same service instance report as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Sets the max age to 0, which loadPlaylist treats as no age limit; without this extra
	 * onHandleIntent falls back to a one-day limit of 86400000 ms.
	 */
	static Intent createLoadIntent(Context context,String filename){
		Intent returnIntent=new Intent("com.quarero.Tembang.Lawas.Malaysia.Audio496648.PlaylistManager.action.LOAD",null,context,Audio496648_PlaylistManager.class);
		returnIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.FILENAME", filename);
		returnIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
		return returnIntent;
	}
	
	/**
	 * Returns a playlist only when loading neither failed nor was cancelled and the stored
	 * timestamp passes the age check; otherwise it records the reason in the status and returns
	 * null.
	 */
	private Playlist loadPlaylist(String filename,long maxAgeMillis){
		Playlist returnValue=null;
		// Kept in the field so onStartCommand and onDestroy can mark it cancelled during the load.
		loader=new Playlist.PlaylistLoader();
		if(loader!=null){
			try{
				long start=System.currentTimeMillis();
				loader.load(this, filename);
				// A cancel returns null and leaves the status as the caller set it; a failure sets
				// ERROR_LOADING.
				if(loader.isCancelled()||loader.hasFailed()){
					//loading was cancelled or failed
					if(loader.hasFailed())setStatus(PlaylistStatus.ERROR_LOADING);
				}else{
					// Age is measured from when this load started. Example: with maxAgeMillis
					// 86400000 and a timestamp two days before start, age is 172800000, above the
					// limit, so the status becomes STALE. A negative age also counts as stale, and
					// a maxAgeMillis of 0 or less skips the check.
					long age=start-loader.timestamp;
					if((maxAgeMillis>0)&&((age<0)||(age>maxAgeMillis))){
						//too old
						setStatus(PlaylistStatus.STALE);
					}else{
						returnValue=loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the PLAYLIST_LOADED
						// broadcast.
						AudioService.onPlaylistLoaded(returnValue);
					}
				}
			}catch(FileNotFoundException fnf){
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}catch(IOException ioe){
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);	
			}
		}
		return returnValue;
	}


	// Prefix of the intent names used by this service
	public static String getPrefix(){
		return "com.quarero.Tembang.Lawas.Malaysia.Audio496648.PlaylistManager."; 
	}
	
	/**
	 * Reads the persisted status rather than the field, so it works from any component and returns
	 * UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context){
		PlaylistStatus returnValue=PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.quarero.Tembang.Lawas.Malaysia.Audio496648.PlaylistManager", MODE_PRIVATE);
		if((sharedPreferences!=null)&&(sharedPreferences.contains("STATUS"))){
			returnValue=PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
		}
		
		return(returnValue);
	}
	
	static Playlist getSharedPlaylist(){
		return sharedPlaylist;
	}
	
	/**
	 * Lets callers supply the playlist that a later EXPAND or SAVE request will use.
	 */
	static void setSharedPlaylist(Playlist playlist){
		sharedPlaylist=playlist;
	}
	
	
	/**
	 * commit writes synchronously, so a getStatus call right after this sees the new value.
	 */
	private void setStatus(PlaylistStatus status){
		this.status=status;
		saveStatus("STATUS", status);
	}
	
	/**
	 * Sent only after a save returned without an exception.
	 */
	private void broadcastSaved(String filename){
		Intent broadcastIntent=new Intent();
		broadcastIntent.setAction("com.quarero.Tembang.Lawas.Malaysia.Audio496648.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.FILENAME",filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}


	private void saveStatus(String key,PlaylistStatus valueToSave){
		SharedPreferences sharedPreferences = getSharedPreferences("com.quarero.Tembang.Lawas.Malaysia.Audio496648.PlaylistManager", MODE_PRIVATE);
		if(sharedPreferences!=null){
			SharedPreferences.Editor editor=sharedPreferences.edit();
			if(editor!=null){
				editor.putString(key,  valueToSave.name());
				editor.commit();
			}
		}		
	}
	
	/**
	 * One error broadcast serves every operation; receivers tell failures apart by the STATUS
	 * extra, taken from the field at call time, so callers set the status before calling this.
	 */
	private void broadcastError(String filename,String playlistID){
		Intent broadcastIntent=new Intent();
		broadcastIntent.setAction("com.quarero.Tembang.Lawas.Malaysia.Audio496648.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.STATUS", status.name());
		if(filename!=null){
			broadcastIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.FILENAME",filename);
		}
		if(playlistID!=null){
			broadcastIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.PLAYLIST_ID",playlistID);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}


	public Audio496648_PlaylistManager() {
		super("Audio496648_PlaylistManager");	
	}

	/**
	 * This helper and the two below read the persisted status, so they reflect the last status
	 * written, even by an earlier service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context){
		PlaylistStatus status=getStatus(context);
		return((status==PlaylistStatus.LOADING)||(status==PlaylistStatus.EXPANDING));
	}
	/**
	 * Null or empty inputs go straight to ERROR_SAVING and an error broadcast; on success the
	 * method returns early, so the error path at the end runs only for bad input or an
	 * IOException.
	 */
	private void savePlaylist(Playlist playlist,String filename){
		if((playlist!=null)&&(filename!=null)&&(!"".equals(filename))){
			setStatus(PlaylistStatus.SAVING);
			
			// The loader here wraps the given playlist for writing; onDestroy leaves it alone
			// while the status is SAVING.
			loader=new Playlist.PlaylistLoader(playlist);
			if(loader!=null){
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	static boolean isExpanding(ContextWrapper context){
		PlaylistStatus status=getStatus(context);
		return(status==PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context){
		PlaylistStatus status=getStatus(context);
		return((status==PlaylistStatus.SAVING)||(status==PlaylistStatus.EXPANDING));
	}

	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any request runs, since every broadcast goes through it.
		broadcastManager=LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent!=null){
			// CANCEL is handled here because onHandleIntent would only see it after the running
			// request finished. Marking the loader and cancelling the expander lets the running
			// work stop, and stopSelf leads to onDestroy.
			if("com.quarero.Tembang.Lawas.Malaysia.Audio496648.PlaylistManager.action.CANCEL".equals(intent.getAction())){
				cancelled=true;
				
				if(loader!=null){
					loader.state=Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if(expander!=null){
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		// The intent, CANCEL included, is still queued for onHandleIntent, where CANCEL does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		
		// A save in progress is left to finish; otherwise a pending or running loader is marked
		// cancelled.
		if(status!=PlaylistStatus.SAVING){
			if(loader!=null){
				if((loader.isRunning()||loader.isPending())){
					loader.state=Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if(expander!=null){
			if(expander.isPending()||expander.isRunning()){
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			
			final String action = intent.getAction();
			
			if ("com.quarero.Tembang.Lawas.Malaysia.Audio496648.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				Playlist playlist=null;
				String filename=intent.getStringExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.FILENAME");
				// When the extra is absent, loads older than one day count as stale.
				long maxAgeInMilliseconds=intent.getLongExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if((filename!=null)&&(!"".equals(filename))){
					playlist=loadPlaylist(filename,maxAgeInMilliseconds);
				}else{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The request is reported as cancelled if the service flag, the loader or the
				// expander says so, even when a playlist came back.
				if((!cancelled)&&((loader==null)||(!loader.isCancelled()))&&((expander==null)||(!expander.isCancelled()))){
					if(playlist!=null){
						if(playlist!=null){
							Intent broadcastIntent=new Intent();
							broadcastIntent.setAction("com.quarero.Tembang.Lawas.Malaysia.Audio496648.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// the playlist is handed over through a static field, only its id goes into the broadcast
							sharedPlaylist=playlist;
							
							broadcastIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.FILENAME",filename);
							String id=playlist.id;
							broadcastIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.PLAYLIST_ID",id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}else{
						Intent broadcastIntent=new Intent();
						broadcastIntent.setAction("com.quarero.Tembang.Lawas.Malaysia.Audio496648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here the status is one of STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.FILENAME",filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}else{
					// This status replaces whatever loadPlaylist set.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}else if("com.quarero.Tembang.Lawas.Malaysia.Audio496648.PlaylistManager.action.EXPAND".equals(action)){
				setStatus(PlaylistStatus.EXPANDING);
				String playlistID=null;
				Playlist returnValue=null;
				Playlist playlist=sharedPlaylist;
				if(playlist==null){
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The id is kept apart so the final error broadcast can still name the source
				// playlist.
				if(playlist!=null)playlistID=playlist.id;
				
				boolean saveAfterExpanding=false;
				
				int filesResID=intent.getIntExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.FILES_RES_ID",0);
				int titlesResID=intent.getIntExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResID=intent.getIntExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResID=intent.getIntExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename=intent.getStringExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.FILENAME");
				// True only when the extra is set and the filename is not the empty string; a
				// missing filename passes this test and savePlaylist then reports ERROR_SAVING.
				saveAfterExpanding=((!"".equals(filename))&&(intent.getBooleanExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));
				if(cancelled){
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);	
					return;
				}else if(playlist!=null){
					Resources resources=getResources();
					if(resources!=null){
						// The expander starts from the source playlist's id and title, and the
						// metadata copied below carries over into the built playlist; the four
						// arrays are passed in matching order.
						expander=new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if(expander!=null){
							String [] files=resources.getStringArray(filesResID);
							String [] titles=resources.getStringArray(titlesResID);
							String [] descriptions=resources.getStringArray(descriptionsResID);
							String [] trackTypes=resources.getStringArray(trackTypesResID);
							expander.description=playlist.description;
							expander.artwork=playlist.artwork;
							expander.genre=playlist.genre;
							expander.author=playlist.author;
							returnValue=expander.expand(files,titles,descriptions,trackTypes).build();
						}
					}
				}

				// Checked before the result, so a cancel during expansion reports
				// CANCELLED_EXPANDING even when a playlist was built.
				if((expander!=null)&&(expander.isCancelled())){
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
				}else if(returnValue!=null){
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told first; sharedPlaylist is then replaced so later SAVE
					// and EXPAND requests use the expanded playlist.
					AudioService.onPlaylistExpanded(returnValue);
					if(returnValue!=null){
						Intent broadcastIntent=new Intent();
						broadcastIntent.setAction("com.quarero.Tembang.Lawas.Malaysia.Audio496648.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						sharedPlaylist=returnValue;
						broadcastIntent.putExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.PLAYLIST_ID",returnValue.id);
						broadcastManager.sendBroadcast(broadcastIntent);
						
					}
					// The save runs on the same worker thread straight after, so the status moves
					// from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
					if(saveAfterExpanding){
						savePlaylist(returnValue,filename);
					}
				}else{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
				
			}else if("com.quarero.Tembang.Lawas.Malaysia.Audio496648.PlaylistManager.action.SAVE".equals(action)){
				// Saves whatever sharedPlaylist holds now; savePlaylist sets SAVING again only
				// when its inputs are valid.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(sharedPlaylist,intent.getStringExtra("com.quarero.Tembang.Lawas.Malaysia.PlaylistManager.extra.FILENAME"));
			}else if("com.quarero.Tembang.Lawas.Malaysia.Audio496648.PlaylistManager.action.CANCEL".equals(action)){
				//cancelling is handled in onStartCommand
			}
		}
	}

}
