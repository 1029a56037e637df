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
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.quarero.Tembang.Lawas.Malaysia.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi
{
	private static final int DEFAULT_CACHE_SIZE = 1024; // # of items
	private static final String PREFERENCES_NAME = "AudioCacheService";
	private static final String NOT_FOUND_KEY_PREFIX = "notfound_";

	/**
	 * This is static, so a cache map outlives the service instance that registered it. The saver
	 * and loader services exchange maps with this class by file name through it.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	// this is a map of pending downloads
	private Set<String> pendingDownloads;

	private String savingFileName;
	private String loadingFileName;
	private String pendingFileName = "";
	private String currentFileName = "";

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private int activeDownloads;

	private long lastSaveTime;
	private long lastChangeTime;

	LocalBroadcastManager broadcastManager;

	// the receivers
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	// alerted when the cache map has tried to delete a file
	private AudioCacheMap.CacheMapListener cacheMapListener = new AudioCacheMap.CacheMapListener()
	{
		// The file name goes out as FROM_URI and the path as TO_PATH in the DELETED broadcast.
		@Override
		public final void onFileDeleted( String fileName, String path, boolean deleted )
		{
			// event called when a file is deleted
			if( deleted )
				AudioCacheService.this.broadcastDeleted( fileName, path );
			else
				AudioCacheService.this.broadcastErrorMessage( fileName, getString( R.string.unable_to_delete_file, path ) );
		}
	};

	// this holds the main cache map
	private AudioCacheMap cacheMap = new AudioCacheMap( DEFAULT_CACHE_SIZE, cacheMapListener );

	// alerted when a cache item has changed state
	private AudioCacheApi.StatusListener listener;
	/**
	 * Every item status change moves lastChangeTime forward, which is what makes
	 * hasChangedSinceSave true.
	 */
	private StatusListener itemListener = new StatusListener()
	{
		@Override
		public final void onStatusChanged( String fileName, CacheState status )
		{
			// when something has changed, record the event time
			AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

			// broadcast it
			final Intent intent = new Intent();
			intent.setAction( "com.example.Tembang.Lawas.Malaysia.AudioCache.broadcast.STATUS_CHANGE" );
			intent.addCategory( Intent.CATEGORY_DEFAULT );
			intent.putExtra( "com.example.Tembang.Lawas.Malaysia.extra.STATUS", status.name() );
			intent.putExtra( "com.example.Tembang.Lawas.Malaysia.extra.FILE", fileName );
			broadcastManager.sendBroadcast(intent);

			// invoke any delegate that's assigned to it
			if( AudioCacheService.this.listener != null )
				AudioCacheService.this.listener.onStatusChanged(fileName, status);
		}
	};

	/**
	 * A null or empty name is ignored. A null cache removes the entry for that name.
	 */
	public static void registerCacheMap( String name, AudioCacheMap cache )
	{
		if( name != null && name.length() > 0 )
		{
			if( cacheMaps == null )
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			if( cacheMaps != null )
				if( cache != null )
					cacheMaps.put( name, cache );
				else
					cacheMaps.remove( name );
		}
	}

	/**
	 * Returns null for a null or empty name, or before any map has been registered.
	 */
	public static AudioCacheMap getCacheMap( String name )
	{
		AudioCacheMap cache;

		if( name != null && name.length() > 0 && cacheMaps != null )
		{
			cache = cacheMaps.get( name );
			return cache;
		}
		return null;
	}

	/**
	 * This is stored under "notfound_" followed by the path in private preferences. isFileNotFound
	 * reads the same key. apply() writes to disk asynchronously, but later reads in this process
	 * already see the value.
	 */
	private static void markFileNotFound( Context context, String path )
	{
		if( path != null && path.length() > 0 )
		{
			// record this in the preferences
			final SharedPreferences sp = context.getSharedPreferences( PREFERENCES_NAME, Context.MODE_PRIVATE );
			if( sp != null )
			{
				final SharedPreferences.Editor editor = sp.edit();
				if( editor != null )
				{
					editor.putBoolean( NOT_FOUND_KEY_PREFIX.concat( path ), true );
					editor.apply();
				}
			}
		}
	}

	@Override
	public IBinder onBind( Intent intent )
	{
		return new ServiceBinder<AudioCacheService>( this );
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// we will need this for sending broadcasts
		broadcastManager = LocalBroadcastManager.getInstance( this );

		notificationManager = (NotificationManager)getSystemService( NOTIFICATION_SERVICE );
		
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
		{
			// The id "audio_cache" must match the channel id used by getNotificationBuilder. Low
			// importance and disabled lights and vibration keep the download notification quiet,
			// and VISIBILITY_SECRET hides it on the lock screen.
			final NotificationChannel channel = new NotificationChannel(
				"audio_cache",
				getString( R.string.audio_manager_notification_channel ),
				NotificationManager.IMPORTANCE_LOW
			);
			channel.setLockscreenVisibility( Notification.VISIBILITY_SECRET );
			channel.setShowBadge( false );
			channel.enableLights( false );
			channel.enableVibration( false );
			
			notificationManager.createNotificationChannel( channel );
		}

		// create the cache table if there is none
		if( cacheMap == null || cacheMap == AudioCacheMap.EMPTY )
			cacheMap = new AudioCacheMap( DEFAULT_CACHE_SIZE, cacheMapListener );
		cacheMap.statusListener = itemListener;

		// create the receiver to receive downloaded items and make it known to the system
		if( downloaderReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.example.Tembang.Lawas.Malaysia.FileDownloader.broadcast.DOWNLOADED" );
			filter.addAction( "com.example.Tembang.Lawas.Malaysia.FileDownloader.broadcast.DOWNLOADING" );
			filter.addAction( "com.example.Tembang.Lawas.Malaysia.FileDownloader.broadcast.PROGRESS" );
			filter.addAction( "com.example.Tembang.Lawas.Malaysia.FileDownloader.broadcast.CANCELLED" );
			filter.addAction( "com.example.Tembang.Lawas.Malaysia.FileDownloader.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			downloaderReceiver = new FileDownloaderReceiver();
			if( downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		// create the receiver that captures save audio cache events
		if( saverReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.example.Tembang.Lawas.Malaysia.AudioCacheSaver.broadcast.SAVED" );
			filter.addAction( "com.example.Tembang.Lawas.Malaysia.AudioCacheSaver.broadcast.CANCELLED" );
			filter.addAction( "com.example.Tembang.Lawas.Malaysia.AudioCacheSaver.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			saverReceiver = new AudioCacheSaverReceiver();
			if( saverReceiver != null )
			{
				broadcastManager.registerReceiver(saverReceiver, filter);
				savingFileName = "";
			}
		}

		// create the receiver that captures load audio cache events
		if( loaderReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.example.Tembang.Lawas.Malaysia.AudioCacheLoader.broadcast.LOADED" );
			filter.addAction( "com.example.Tembang.Lawas.Malaysia.AudioCacheLoader.broadcast.FILE_NOT_FOUND" );
			filter.addAction( "com.example.Tembang.Lawas.Malaysia.AudioCacheLoader.broadcast.CANCELLED" );
			filter.addAction( "com.example.Tembang.Lawas.Malaysia.AudioCacheLoader.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			loaderReceiver = new AudioCacheLoaderReceiver();
			if( loaderReceiver != null )
			{
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFileName = "";
			}
		}

		// create the receiver that captures completed downloads
		if( updaterReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.example.Tembang.Lawas.Malaysia.AudioCacheUpdater.broadcast.SAVED" );
			filter.addAction( "com.example.Tembang.Lawas.Malaysia.AudioCacheUpdater.broadcast.CANCELLED" );
			filter.addAction( "com.example.Tembang.Lawas.Malaysia.AudioCacheUpdater.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if( updaterReceiver != null )
				broadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	@Override
	public void onDestroy()
	{
		// unregister the file downloaded receiver
		if( downloaderReceiver != null )
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		// unregister the file saver receiver
		if( saverReceiver != null )
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}

		// unregister the file loader receiver
		if( loaderReceiver != null )
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}

		// unregister the file updater download receiver
		if( updaterReceiver != null )
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// This must run before cacheMap is cleared, because the saver reads the map through the
		// static registry under currentFileName. The receivers are unregistered first, so no
		// broadcast reaches a handler after cacheMap becomes null.
		saveIfChanged();

		// clear the listeners
		if( cacheMap != null )
		{
			cacheMap.statusListener = null;
			cacheMap.cacheMapListener = null;
		}

		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		// Every start intent must carry an action, because the chain calls equals on it directly.
		final String action = intent.getAction();

		if( action.equals( "com.example.Tembang.Lawas.Malaysia.AudioCache.action.START" ) )
		{
			// don't do anything at the start yet
		}
		else
		if( action.equals( "com.example.Tembang.Lawas.Malaysia.AudioCache.action.SAVE_CACHE" ) )
		{
			String fileName = intent.getStringExtra( "com.example.Tembang.Lawas.Malaysia.extra.FILENAME" );
			// A missing or empty FILENAME falls back to the current cache file. With both empty,
			// startSaver does nothing.
			if( ( fileName == null || fileName.length() == 0 ) && currentFileName != null && currentFileName.length() > 0 )
				fileName = currentFileName;

			// With ONLY_IF_CHANGED set, the save is skipped unless an item changed since the last
			// completed save.
			if( !intent.getBooleanExtra( "com.example.Tembang.Lawas.Malaysia.extra.ONLY_IF_CHANGED", false ) || hasChangedSinceSave() )
				saveCache( fileName );
		}
		else
		if( action.equals( "com.example.Tembang.Lawas.Malaysia.AudioCache.action.LOAD_CACHE" ) )
		{
			String fileName = intent.getStringExtra( "com.example.Tembang.Lawas.Malaysia.extra.FILENAME" );
			if( ( fileName == null || fileName.length() == 0 ) && currentFileName != null && currentFileName.length() > 0 )
				fileName = currentFileName;

			startLoader( fileName );
		}
		else
		if( action.equals( "com.example.Tembang.Lawas.Malaysia.AudioCache.action.SET_ITEM" ) )
		{
			// nothing is done for this action
		}
		else
		if( action.equals( "com.quarero.Tembang.Lawas.Malaysia.AudioCache.action.DOWNLOAD" ) )
		{
			downloadFile(
				intent.getStringExtra( "com.quarero.Tembang.Lawas.Malaysia.extra.FROM_URI" ),
				intent.getBooleanExtra( "com.example.Tembang.Lawas.Malaysia.extra.OVERWRITE", false ),
				intent.getBooleanExtra( "com.quarero.Tembang.Lawas.Malaysia.extra.AUTOPLAY", false ),
				(PendingIntent)intent.getParcelableExtra( "com.quarero.Tembang.Lawas.Malaysia.extra.AUTOPLAY_INTENT" )
			);
		}
		else
		if( action.equals( "com.quarero.Tembang.Lawas.Malaysia.AudioCache.action.DELETE" ) )
		{
			deleteCachedFile( intent.getStringExtra( "com.quarero.Tembang.Lawas.Malaysia.extra.FROM_URI" ) );
		}

		// The service is not recreated after the system kills it, so pending state held in fields
		// is lost then.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public boolean onUnbind( Intent intent ) {
		// Returning true makes the system call onRebind when clients bind again.
		return true;
	}

	@Override
	public void onTaskRemoved( Intent rootIntent )
	{
		// don't do anything here yet
		super.onTaskRemoved( rootIntent );
	}

	private void startForegroundNotification( Notification notification )
	{
		// Every call uses the same notification id, so concurrent downloads share one
		// notification. activeDownloads counts the calls, so the foreground state ends only when
		// the count drops back to zero.
		activeDownloads++;
		startForeground( R.id.audio_download_notification, notification );
	}

	private NotificationCompat.Builder getNotificationBuilder()
	{
		// we create it if it doesn't yet exist
		if( notificationBuilder == null )
			notificationBuilder = new NotificationCompat.Builder( getApplicationContext(), "audio_cache" )
			   .setContentTitle( getString(R.string.status_downloading) )
			   .setCategory( NotificationCompat.CATEGORY_SERVICE )
			   .setSmallIcon( android.R.drawable.stat_sys_download )
			   .setTicker( "" ).setOnlyAlertOnce( true )
			   .setOngoing( true ).setShowWhen( false );

		return notificationBuilder;
	}

	/*
	 * Implementation Methods
	 */

	private void saveCache( String path )
	{
		startSaver( path, cacheMap );
	}

	private void startSaver( String path, AudioCacheMap cache )
	{
		// A second request for the file already being saved is dropped. savingFileName is cleared
		// only by the saver's SAVED, CANCELLED or ERROR broadcast for that same path. The map is
		// registered by name so the saver service can fetch it with getCacheMap.
		if( path != null && path.length() > 0 && cache != null && !path.equals( savingFileName ) )
		{
			// create the intent to start the saving service
			final Intent saverIntent = new Intent( this, AudioCacheSaver.class );

			// save the audio cache here too (so the service works with the current cache)
			registerCacheMap( path, cache );

			// have the saver save the cache for us
			saverIntent.putExtra( "com.example.Tembang.Lawas.Malaysia.extra.FILENAME", path );

			savingFileName = path;
			ContextCompat.startForegroundService( this, saverIntent );
		}
	}

	final void startLoader( String path )
	{
		// A second request for the file already loading is dropped until the loader reports LOADED
		// for the current file, CANCELLED, or an error for that path.
		if( path != null && path.length() > 0 && !path.equals( loadingFileName ) )
		{
			// create the intent to invoke the loader service
			final Intent loaderIntent = new Intent( this, AudioCacheLoader.class );
			loaderIntent.putExtra( "com.example.Tembang.Lawas.Malaysia.extra.FILENAME", path );

			loadingFileName = path;
			startService( loaderIntent );

			if( path.equals( pendingFileName ) )
				pendingFileName = "";
		}
	}

	/**
	 * path must not be null, because length() is called on it first. Switching to the file already
	 * current does nothing. With a current file, that file is saved first and the target gets none
	 * of its items. With no current file yet, the current items are merged into the target.
	 */
	@Override
	public void setCurrentFile( String path )
	{
		if( path.length() > 0 )
		{
			if( cacheMap != null )
			{
				// don't switch if they're the same!
				if( path.equals( currentFileName ) )
					return;

				// first we need to save the current file...
				if( currentFileName != null && currentFileName.length() > 0 )
				{
					saveCurrentCache();
					switchCacheFile( path, false );
				}
				else
					// not saving the current anything because none really exists yet
					// but activate the cache...
					switchCacheFile( path, true );
			}
			else
				// not saving the current anything because none really exists yet
				// but activate the cache...
				switchCacheFile( path, false );
		}
	}

	private void saveCurrentCache()
	{
		// just use the internal cache map that already exists
		registerCacheMap( currentFileName, cacheMap );
		saveCache( currentFileName );
	}

	private void saveIfChanged()
	{
		if( hasChangedSinceSave() )
			startSaver( currentFileName, cacheMap );
	}

	private boolean hasChangedSinceSave()
	{
		// Both times start at 0, so nothing counts as changed until an item status changes.
		// lastSaveTime moves only on a SAVED broadcast matching savingFileName.
		return lastChangeTime > lastSaveTime;
	}

	private static boolean isFileNotFound( Context context, String path )
	{
		boolean notFound = false;
		if( path != null && path.length() > 0 )
		{
			final SharedPreferences sp = context.getSharedPreferences( PREFERENCES_NAME, Context.MODE_PRIVATE );
			if( sp != null )
				notFound = sp.getBoolean( NOT_FOUND_KEY_PREFIX.concat( path ), false );
		}
		return notFound;
	}

	/**
	 * If nothing is registered under path, an empty map becomes current at once and the loader
	 * fills the registry later. copyFromCurrent has no effect in that case. A registered map is
	 * reused, and the current items are merged into it only when copyFromCurrent is true.
	 */
	private void switchCacheFile( String path, boolean copyFromCurrent )
	{
		AudioCacheMap registered = getCacheMap( path );
		if( registered == null )
		{
			// create a new instance of the cache file for this item and load it
			cacheMap = new AudioCacheMap( DEFAULT_CACHE_SIZE, cacheMapListener );
			cacheMap.statusListener = itemListener;
			registerCacheMap( path, cacheMap );

			startLoader( path );
		}
		else
		{
			// re-assign these already cached cachemaps to our listeners
			// as they may be using old instances of the services
			registered.cacheMapListener = cacheMapListener;
			registered.statusListener = itemListener;

			// copy the items of the current cache into the new cache
			if( copyFromCurrent && cacheMap != null && registered != cacheMap )
				registered.mergeFrom(cacheMap);
			cacheMap = registered;
		}

		// update the names
		currentFileName = path;
	}

	// hands a download made for another audio cache to the updater service
	private void startUpdater( String cacheFileName, String fromUri, String toPath, Intent intent )
	{
		// only update if we have the necessary information
		if( cacheFileName != null && !cacheFileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty() )
		{
			final Intent serviceIntent = new Intent( "com.example.Tembang.Lawas.Malaysia.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class );

			// pass on the intent that we received if there is any
			if( intent != null )
				serviceIntent.putExtras( intent.getExtras() );

			serviceIntent.putExtra( "com.example.Tembang.Lawas.Malaysia.extra.AUDIO_CACHE_FILENAME", cacheFileName );

			// both the from uri and the path are required
			serviceIntent.putExtra( "com.example.Tembang.Lawas.Malaysia.extra.KEY", fromUri );
			serviceIntent.putExtra( "com.example.Tembang.Lawas.Malaysia.extra.PATH", toPath );

			ContextCompat.startForegroundService( this, serviceIntent );
		}
	}

	// returns the part of the path after the last separator
	static String stripDirectory( String path )
	{
		if( path == null )
			return "";
		// A backslash is looked for only when there is no forward slash. For example, "/a/b/c.mp3"
		// gives "c.mp3", "C:\x\y.mp3" gives "y.mp3", and "song.mp3" is returned unchanged.
		int i = path.lastIndexOf( '/' );
		if( i < 0 )
			i = path.lastIndexOf( '\\' );
		if( i >= 0 )
			path = path.substring( i + 1 );
		return path;
	}

	final void broadcastLoaded( String fileName )
	{
		final Intent intent = new Intent();
		intent.setAction( "com.example.Tembang.Lawas.Malaysia.AudioCache.broadcast.LOADED" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.example.Tembang.Lawas.Malaysia.extra.FILENAME", fileName );
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled( String fileName )
	{
		final Intent intent = new Intent();
		intent.setAction( "com.example.Tembang.Lawas.Malaysia.AudioCache.broadcast.CANCELLED" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.example.Tembang.Lawas.Malaysia.extra.FILENAME", fileName );
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastError()
	{
		final Intent intent = new Intent();
		intent.setAction( "com.example.Tembang.Lawas.Malaysia.AudioCache.broadcast.ERROR" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.example.Tembang.Lawas.Malaysia.extra.FILE", "" );
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage( final String fileName, final String message )
	{
		final Intent intent = new Intent();
		intent.setAction( "com.example.Tembang.Lawas.Malaysia.AudioCache.broadcast.ERROR" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.example.Tembang.Lawas.Malaysia.extra.ERROR_MESSAGE", message );
		intent.putExtra( "com.example.Tembang.Lawas.Malaysia.extra.FILE", fileName );
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted( String fromUri, String toPath )
	{
		final Intent intent = new Intent();
		intent.setAction( "com.example.Tembang.Lawas.Malaysia.AudioCache.broadcast.DELETED" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.example.Tembang.Lawas.Malaysia.extra.FROM_URI", fromUri );
		intent.putExtra( "com.example.Tembang.Lawas.Malaysia.extra.TO_PATH", toPath );
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded( String fromUri, String toPath )
	{
		final Intent intent = new Intent();
		intent.setAction( "com.example.Tembang.Lawas.Malaysia.AudioCache.broadcast.DOWNLOADED" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.example.Tembang.Lawas.Malaysia.extra.FROM_URI", fromUri );
		intent.putExtra( "com.example.Tembang.Lawas.Malaysia.extra.TO_PATH", toPath );
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache( String fromUri, String toPath )
	{
		final Intent intent = new Intent();
		intent.setAction( "com.example.Tembang.Lawas.Malaysia.AudioCache.broadcast.ALREADY_IN_CACHE" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.example.Tembang.Lawas.Malaysia.extra.FROM_URI", fromUri );
		intent.putExtra( "com.example.Tembang.Lawas.Malaysia.extra.TO_PATH", toPath );
		broadcastManager.sendBroadcast(intent);
	}

	static int getDefaultCacheSize()
	{
		return DEFAULT_CACHE_SIZE;
	}

	public final void setProgress( String fromUri, int progress )
	{
		if( cacheMap != null )
			cacheMap.setProgress( fromUri, progress );
	}

	public final void setProgress( String fromUri, int progress, CacheState status )
	{
		if( cacheMap != null )
			cacheMap.setProgress( fromUri, progress, status );
	}

	public final void setStatus( String fromUri, CacheState status )
	{
		if( cacheMap != null )
			cacheMap.setStatus( fromUri, status );
	}

	public final void setCached( String fromUri, boolean cached )
	{
		if( cacheMap != null )
			cacheMap.setCached( fromUri, cached );
	}

	public final boolean downloadFile( String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent )
	{
		// it is already being downloaded
		if( isDownloadPending( fromUri ) )
			return true;

		startForegroundNotification( getNotificationBuilder().setContentText( "" ).build() );

		if( cacheMap != null && fromUri != null && fromUri.length() > 0 )
		{
			// no need to download what is already there
			if( !overwrite && cacheMap.isCached( fromUri ) )
			{
				final String path = cacheMap.getPath( fromUri );
				// A cached entry short-circuits only while its file still exists on disk.
				// Otherwise the uri is downloaded again.
				if( new File( path ).exists() )
				{
					cacheMap.setStatus( fromUri, CacheState.READY );
					broadcastAlreadyInCache( fromUri, path );
					downloadFinished();
					return true;
				}
			}

			if( StorageHelper.isStorageAvailable() )
			{
				cacheMap.setStatus( fromUri, CacheState.QUEUED );
				// The downloader writes into this directory. mkdirs returns false when the
				// directory already exists, and that result is not needed.
				new File( cacheMap.getDirectory() ).mkdirs();
				final String path = cacheMap.createPath( fromUri );
				// The path is stored before the download starts, so getPath already returns it to
				// the intent below and to later broadcasts.
				cacheMap.setPath( fromUri, path );

				// have the downloader fetch the file for us
				final Intent downloadIntent = new Intent( this, FileDownloader.class );
				downloadIntent.putExtra( "com.example.Tembang.Lawas.Malaysia.extra.FROM_URI", fromUri );
				downloadIntent.putExtra( "com.example.Tembang.Lawas.Malaysia.extra.TO_PATH", cacheMap.getPath( fromUri ) );
				downloadIntent.putExtra( "com.example.Tembang.Lawas.Malaysia.extra.ACCEPT_HEADER", "audio/*" );
				downloadIntent.putExtra( "com.example.Tembang.Lawas.Malaysia.extra.AUTOPLAY", autoplay );
				// This tags the download with the cache file that was current when it started. The
				// receiver compares the tag with currentFileName, so a download that finishes
				// after a switch is routed to the updater for its own cache.
				downloadIntent.putExtra( "com.example.Tembang.Lawas.Malaysia.extra.AUDIO_CACHE_FILENAME", currentFileName );
				downloadIntent.putExtra( "com.example.Tembang.Lawas.Malaysia.extra.TIMESTAMP", System.currentTimeMillis() );
				if( autoplayIntent != null )
					downloadIntent.putExtra( "com.example.Tembang.Lawas.Malaysia.extra.AUTOPLAY_INTENT", autoplayIntent );
				downloadIntent.putExtra( "com.example.Tembang.Lawas.Malaysia.extra.OVERWRITE", false );
				final ArrayList<String> unacceptable = new ArrayList<String>();
				unacceptable.add( "text/html" );
				downloadIntent.putStringArrayListExtra( "com.example.Tembang.Lawas.Malaysia.extra.UNACCEPTABLE_MIME_TYPES", unacceptable );
				startService( downloadIntent );

				addPendingDownload( fromUri );
				return true;
			}
		}
		downloadFinished();
		return false;
	}

	/**
	 * Returns "" when there is no current map.
	 */
	public final String getCacheDirectory()
	{
		if( cacheMap != null )
			return cacheMap.getDirectory();
		return "";
	}

	public final void mergeCacheFile( String path )
	{
		// path must not be null. Files marked not found and the current file are never merged.
		if( path.length() > 0 && !isFileNotFound( this, path ) && !path.equals( currentFileName ) )
		{
			// have the loader merge the file into the current cache and delete it
			final Intent loaderIntent = new Intent( this, AudioCacheLoader.class );
			loaderIntent.putExtra( "com.example.Tembang.Lawas.Malaysia.extra.FILENAME", path );
			loaderIntent.putExtra( "com.example.Tembang.Lawas.Malaysia.extra.MERGE_AND_DELETE", true );
			startService( loaderIntent );
		}
	}

	public final boolean downloadFile( String fromUri )
	{
		return downloadFile( fromUri, false, false, null );
	}

	public final void cancelDownload( String fromUri )
	{
		if( cacheMap != null && fromUri != null && fromUri.length() > 0 )
		{
			final CacheState status = cacheMap.getStatus( fromUri );
			// Only queued or running downloads are cancelled. The pending set and the count are
			// updated when the downloader's CANCELLED broadcast arrives.
			if( status == CacheState.QUEUED || status == CacheState.DOWNLOADING )
			{
				final Intent cancelIntent = new Intent( "com.example.Tembang.Lawas.Malaysia.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class );
				cancelIntent.putExtra( "com.example.Tembang.Lawas.Malaysia.extra.FROM_URI", fromUri );
				cancelIntent.putExtra( "com.example.Tembang.Lawas.Malaysia.extra.TIMESTAMP", System.currentTimeMillis() );
				cancelIntent.putExtra( "com.example.Tembang.Lawas.Malaysia.extra.AUDIO_CACHE_FILENAME", currentFileName );
				startService( cancelIntent );
			}
		}
	}

	public final boolean deleteCachedFile( final String fromUri )
	{
		if( cacheMap != null && fromUri != null && fromUri.length() > 0 && StorageHelper.isStorageAvailable() && cacheMap.isCached( fromUri ) )
		{
			final String path = cacheMap.getPath( fromUri );
			if( path != null && path.length() > 0 )
			{
				if( new File( path ).exists() )
				{
					// The callback reads the cacheMap field when it runs, so it updates whichever
					// map is current at that moment. The method's true result only means a
					// deletion was started. The outcome arrives as a DELETED or ERROR broadcast.
					new FileDeleteTask( new FileDeleteTask.DeleteCallback()
					{
						@Override
						public final void onComplete( boolean deleted )
						{
							if( deleted )
							{
								cacheMap.setCached( fromUri, false );
								cacheMap.setStatus( fromUri, CacheState.READY );
								broadcastDeleted( fromUri, path );
								return;
							}
							broadcastErrorMessage( fromUri, getString( R.string.unable_to_delete_file, path ) );
						}
					} ).execute( new String[]{ path } );
				}
				else
				{
					// If the file is already gone, the item is only marked uncached, and no
					// DELETED broadcast is sent.
					cacheMap.setCached( fromUri, false );
					cacheMap.setStatus( fromUri, CacheState.READY );
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns CacheItem.empty() rather than null when no map exists.
	 */
	public final CacheItem getItem( String fromUri )
	{
		if( cacheMap != null )
			return cacheMap.getItem( fromUri );
		return CacheItem.empty();
	}

	public final boolean hasItem( String fromUri )
	{
		if( cacheMap != null )
			return cacheMap.contains( fromUri );
		return false;
	}

	public final boolean isCached( String fromUri )
	{
		if( cacheMap != null )
			return cacheMap.isCached( fromUri );
		return false;
	}

	public final String getCachedPath( String fromUri )
	{
		if( cacheMap != null )
			return cacheMap.getPath( fromUri );
		return "";
	}

	public final String getCachedFileName( String fromUri )
	{
		if( cacheMap != null )
			return cacheMap.getFileName( fromUri );
		return "";
	}

	private void addPendingDownload( String path )
	{
		if( pendingDownloads == null )
			pendingDownloads = new ArraySet<>();
		pendingDownloads.add( path );
	}

	/**
	 * The set is dropped when it becomes empty, and isDownloadPending treats a null set as holding
	 * nothing.
	 */
	private void removePendingDownload( String path )
	{
		if( pendingDownloads != null )
		{
			pendingDownloads.remove( path );
			if( pendingDownloads.isEmpty() )
				pendingDownloads = null;
		}
	}

	// decreases the number of active downloads and leaves the foreground when none are left
	private void downloadFinished()
	{
		// Going below zero is clamped. When the last counted download ends, pending changes are
		// saved and the ongoing notification is removed together with the foreground state.
		activeDownloads--;
		if( activeDownloads <= 0 )
		{
			activeDownloads = 0;
			saveIfChanged();
			stopForeground( true );
		}
	}

	final boolean isDownloadPending( String path )
	{
		return pendingDownloads != null && path != null && pendingDownloads.contains( path );
	}

	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		/**
		 * Broadcasts for any path other than savingFileName are ignored, so a late result from an
		 * earlier save cannot reset the state of the save in progress.
		 */
		@Override
		public void onReceive( Context context, Intent intent )
		{
			// we check the intent to see what action its carrying
			final String action = intent.getAction();
			if( "com.example.Tembang.Lawas.Malaysia.AudioCacheSaver.broadcast.SAVED".equals( action ) )
			{
				final String path = intent.getStringExtra( "com.example.Tembang.Lawas.Malaysia.extra.FILENAME" );
				if( path != null && path.equals( savingFileName ) )
				{
					// reset the last saved time
					lastSaveTime = System.currentTimeMillis();

					// notify all who are interested in this datum
					final Intent broadcast = new Intent();
					broadcast.setAction( "com.example.Tembang.Lawas.Malaysia.AudioCache.broadcast.SAVED" );
					broadcast.addCategory( Intent.CATEGORY_DEFAULT );
					broadcast.putExtra( "com.example.Tembang.Lawas.Malaysia.extra.FILENAME", path );
					broadcastManager.sendBroadcast(broadcast);

					// reset what filename we're saving
					savingFileName = "";

					// since we've done saving, we're now ready to load the pending file
					if( pendingFileName != null && pendingFileName.length() > 0 )
					{
						startLoader( pendingFileName );
						pendingFileName = "";
					}
				}
			}
			else if( "com.example.Tembang.Lawas.Malaysia.AudioCacheSaver.broadcast.CANCELLED".equals( action ) )
			{
				final String path = intent.getStringExtra( "com.example.Tembang.Lawas.Malaysia.extra.FILENAME" );
				if( path != null && path.equals( savingFileName ) )
				{
					broadcastCancelled( path );
					savingFileName = "";

					// since we've done saving, we're now ready to load the pending file
					if( pendingFileName != null && pendingFileName.length() > 0 )
					{
						startLoader( pendingFileName );
						pendingFileName = "";
					}
				}
			}
			else if( "com.example.Tembang.Lawas.Malaysia.AudioCacheSaver.broadcast.ERROR".equals( action ) )
			{
				final String path = intent.getStringExtra( "com.example.Tembang.Lawas.Malaysia.extra.FILENAME" );
				if( path != null && path.equals( savingFileName ) )
				{
					broadcastError();
					savingFileName = "";

					// since we've done saving, we're now ready to load the pending file
					if( pendingFileName != null && pendingFileName.length() > 0 )
					{
						startLoader( pendingFileName );
						pendingFileName = "";
					}
				}
			}
		}
	}

	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			// we check the intent to see what action its carrying
			final String action = intent.getAction();
			if( "com.example.Tembang.Lawas.Malaysia.AudioCacheUpdater.broadcast.SAVED".equals( action ) )
			{
				final String fromUri = intent.getStringExtra( "com.example.Tembang.Lawas.Malaysia.extra.KEY" );
				if( fromUri != null && fromUri.length() > 0 )
				{
					final String toPath = intent.getStringExtra( "com.example.Tembang.Lawas.Malaysia.extra.PATH" );

					// should it start playing right away? we let main app handle this
					if( intent.getBooleanExtra( "com.example.Tembang.Lawas.Malaysia.extra.AUTOPLAY", false ) )
					{
						// we expect an intent
						final PendingIntent autoplayIntent = intent.getParcelableExtra( "com.example.Tembang.Lawas.Malaysia.extra.AUTOPLAY_INTENT" );

						// its a playback intent that started waiting for this download
						if( autoplayIntent != null )
						{
							// CanceledException only means the sender withdrew the PendingIntent.
							// The download is still reported as done below.
							try {
								// it may have been cancelled from the initiating app
								autoplayIntent.send();
							}
							catch( PendingIntent.CanceledException ignored ) { }
						}
					}

					// remove it from pending downloads - if it exists in there
					boolean remove = isDownloadPending( fromUri );
					if( remove )
					{
						pendingDownloads.remove( fromUri );
						if( pendingDownloads.isEmpty() )
							pendingDownloads = null;
					}

					// send the broadcast
					broadcastDownloaded( fromUri, toPath );

					// Only a download found in the pending set was counted here, so only that one
					// lowers activeDownloads.
					if( remove )
					{
						// decrease the number of active downloads
						activeDownloads--;
						if( activeDownloads <= 0 )
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground( true );
						}
					}
				}
			}
			else if( "com.example.Tembang.Lawas.Malaysia.AudioCacheUpdater.broadcast.CANCELLED".equals( action ) )
			{
				final String fromUri = intent.getStringExtra( "com.example.Tembang.Lawas.Malaysia.extra.KEY" );
				if( fromUri != null && fromUri.length() > 0 )
				{
					// remove it from pending downloads - if it exists in there
					boolean remove = isDownloadPending( fromUri );
					if( remove )
					{
						pendingDownloads.remove( fromUri );
						if( pendingDownloads.isEmpty() )
							pendingDownloads = null;

						// decrease the number of active downloads
						activeDownloads--;
						if( activeDownloads <= 0 )
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground( true );
						}
					}
				}
			}
			else if( "com.example.Tembang.Lawas.Malaysia.AudioCacheUpdater.broadcast.ERROR".equals( action ) )
			{
				final String fromUri = intent.getStringExtra( "com.example.Tembang.Lawas.Malaysia.extra.KEY" );
				if( fromUri != null && fromUri.length() > 0 )
				{
					// remove it from pending downloads - if it exists in there
					boolean remove = isDownloadPending( fromUri );
					if( remove )
					{
						pendingDownloads.remove( fromUri );
						if( pendingDownloads.isEmpty() )
							pendingDownloads = null;

						// decrease the number of active downloads
						activeDownloads--;
						if( activeDownloads <= 0 )
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground( true );
						}
					}
				}
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			// we check the intent to see what action its carrying
			final String action = intent.getAction();

			// downloads made for another audio cache are passed on to the updater
			final String cacheFileName = intent.getStringExtra( "com.example.Tembang.Lawas.Malaysia.extra.AUDIO_CACHE_FILENAME" );
			// If the extra is missing or names another file, this is false, and the item is still
			// handled below when the current map already contains the uri.
			final boolean onCurrentCache = cacheFileName != null && cacheFileName.equals( currentFileName );

			if( "com.example.Tembang.Lawas.Malaysia.FileDownloader.broadcast.DOWNLOADING".equals( action ) )
			{
				final String fromUri = intent.getStringExtra( "com.example.Tembang.Lawas.Malaysia.extra.FROM_URI" );
				if( fromUri != null && fromUri.length() > 0 && ( onCurrentCache || cacheMap.contains( fromUri ) ) )
				{
					final String toPath = intent.getStringExtra( "com.example.Tembang.Lawas.Malaysia.extra.TO_PATH" );

					// mark the status for that item in the cache as being downloading
					cacheMap.setStatus( fromUri, CacheState.DOWNLOADING );

					// we're waiting for this download to finish
					addPendingDownload( fromUri );

					// let the listeners know it is downloading
					final Intent broadcast = new Intent();
					broadcast.setAction( "com.example.Tembang.Lawas.Malaysia.AudioCache.broadcast.DOWNLOADING" );
					broadcast.addCategory( Intent.CATEGORY_DEFAULT );
					broadcast.putExtra( "com.example.Tembang.Lawas.Malaysia.extra.FROM_URI", fromUri );
					broadcast.putExtra( "com.example.Tembang.Lawas.Malaysia.extra.TO_PATH", toPath );
					broadcastManager.sendBroadcast(broadcast);
				}
			}
			else if( "com.example.Tembang.Lawas.Malaysia.FileDownloader.broadcast.DOWNLOADED".equals( action ) )
			{
				final String fromUri = intent.getStringExtra( "com.example.Tembang.Lawas.Malaysia.extra.FROM_URI" );
				if( fromUri != null && fromUri.length() > 0 )
				{
					if( onCurrentCache || cacheMap.contains( fromUri ) )
					{
						final String toPath = intent.getStringExtra( "com.example.Tembang.Lawas.Malaysia.extra.TO_PATH" );

						cacheMap.setCached( fromUri, true );
						cacheMap.setStatus( fromUri, CacheState.DOWNLOADED );

						// should it start playing right away? we let main app handle this
						if( intent.getBooleanExtra( "com.example.Tembang.Lawas.Malaysia.extra.AUTOPLAY", false ) )
						{
							final PendingIntent autoplayIntent = intent.getParcelableExtra( "com.example.Tembang.Lawas.Malaysia.extra.AUTOPLAY_INTENT" );
							if( autoplayIntent != null )
							{
								try {
									// it may have been cancelled from the initiating app
									autoplayIntent.send();
								}
								catch( PendingIntent.CanceledException ignored ) { }
							}
						}

						// decide before removing whether this download was counted
						final boolean remove = onCurrentCache || isDownloadPending( fromUri );
						removePendingDownload( fromUri );

						broadcastDownloaded( fromUri, toPath );

						if( remove )
							downloadFinished();
					}

					// A download tagged with another cache file, or with no cache file, is also
					// handed to the updater, even when the current map took it above. startUpdater
					// does nothing if the cache name is null or empty.
					if( !onCurrentCache )
					{
						final String toPath = intent.getStringExtra( "com.example.Tembang.Lawas.Malaysia.extra.TO_PATH" );
						startUpdater( cacheFileName, fromUri, toPath, intent );
					}
				}
			}
			else if( "com.example.Tembang.Lawas.Malaysia.FileDownloader.broadcast.PROGRESS".equals( action ) )
			{
				final String fromUri = intent.getStringExtra( "com.example.Tembang.Lawas.Malaysia.extra.FROM_URI" );
				if( fromUri != null && fromUri.length() > 0 && ( onCurrentCache || cacheMap.contains( fromUri ) ) )
				{
					// update the progress bar on the notification
					final long progressBytes = intent.getLongExtra( "com.example.Tembang.Lawas.Malaysia.extra.PROGRESS_BYTES", 0L );
					final long totalBytes = intent.getLongExtra( "com.example.Tembang.Lawas.Malaysia.extra.TOTAL_BYTES", 0L );
					final String toPath = intent.getStringExtra( "com.example.Tembang.Lawas.Malaysia.extra.TO_PATH" );
					final String fileName = toPath != null ? stripDirectory( toPath ) : "";

					// The builder is shared, so text and progress set here carry over into later
					// builds until overwritten. A total of 0 gives setProgress(0, 0, false), which
					// shows no progress bar.
					final Notification notification = getNotificationBuilder()
						.setContentText( fileName )
						.setProgress( (int)totalBytes, (int)progressBytes, false )
						.build();
					notificationManager.notify( R.id.audio_download_notification, notification );
				}
			}
			else if( "com.example.Tembang.Lawas.Malaysia.FileDownloader.broadcast.CANCELLED".equals( action ) )
			{
				final String fromUri = intent.getStringExtra( "com.example.Tembang.Lawas.Malaysia.extra.FROM_URI" );
				if( fromUri != null && fromUri.length() > 0 && ( onCurrentCache || cacheMap.contains( fromUri ) ) )
				{
					cacheMap.setStatus( fromUri, CacheState.CANCELLED );

					if( onCurrentCache || isDownloadPending( fromUri ) )
					{
						removePendingDownload( fromUri );
						downloadFinished();
					}
				}
			}
			else if( "com.example.Tembang.Lawas.Malaysia.FileDownloader.broadcast.ERROR".equals( action ) )
			{
				final String fromUri = intent.getStringExtra( "com.example.Tembang.Lawas.Malaysia.extra.FROM_URI" );
				if( fromUri != null && fromUri.length() > 0 && ( onCurrentCache || cacheMap.contains( fromUri ) ) )
				{
					cacheMap.setStatus( fromUri, CacheState.ERROR );

					// notify the error
					final String errorMessage = intent.getStringExtra( "com.example.Tembang.Lawas.Malaysia.extra.ERROR_MESSAGE" );
					if( errorMessage != null && errorMessage.length() > 0 )
					{
						final Intent broadcast = new Intent();
						broadcast.setAction( "com.example.Tembang.Lawas.Malaysia.AudioCache.broadcast.ERROR" );
						broadcast.addCategory( Intent.CATEGORY_DEFAULT );
						broadcast.putExtra( "com.example.Tembang.Lawas.Malaysia.extra.ERROR_MESSAGE", errorMessage );
						broadcastManager.sendBroadcast(broadcast);
					}
					else
						broadcastError();

					if( onCurrentCache || isDownloadPending( fromUri ) )
					{
						removePendingDownload( fromUri );
						downloadFinished();
					}
				}
			}
		}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			// we check the intent to see what action its carrying
			final String action = intent.getAction();
			if( "com.example.Tembang.Lawas.Malaysia.AudioCacheLoader.broadcast.LOADED".equals( action ) )
			{
				final String path = intent.getStringExtra( "com.example.Tembang.Lawas.Malaysia.extra.FILENAME" );
				if( path != null && path.length() > 0 )
				{
					final boolean mergeAndDelete = intent.getBooleanExtra( "com.example.Tembang.Lawas.Malaysia.extra.MERGE_AND_DELETE", false );
					if( mergeAndDelete )
					{
						// In a merge, the items of the current map are copied into the map the
						// loader registered under path. That map then becomes current and is
						// registered under currentFileName. The merged file is deleted, marked not
						// found so mergeCacheFile skips it later, and dropped from the registry.
						final boolean changed;

						// merging into the current one is not possible
						if( path.length() > 0 && !path.equals( currentFileName ) )
						{
							// get the cache map to merge out of
							final AudioCacheMap newCache = getCacheMap( path );
							if( newCache != null )
							{
								if( newCache != null )
								{
									// re-assign these already cached cachemaps to our listeners
									// as they may be using old instances of the services
									newCache.cacheMapListener = cacheMapListener;
									newCache.statusListener = itemListener;

									// copy the items of the current cache into the loaded cache
									if( newCache != cacheMap && cacheMap != null )
										newCache.mergeFrom(cacheMap);
									cacheMap = newCache;

									// make sure to register this as the cache for the current file
									registerCacheMap(currentFileName, cacheMap);
								}

								// the merged file is deleted
								final File cacheFile = getFileStreamPath( path );
								// getFileStreamPath resolves path inside the app's private files
								// directory. The result of the deletion is not used.
								final String cacheFilePath = cacheFile.getAbsolutePath();
								if( cacheFile.exists() )
								{
									new FileDeleteTask( new FileDeleteTask.DeleteCallback()
									{
										@Override
										public final void onComplete( boolean deleted )
										{
										}
									} ).execute( new String[]{ cacheFilePath } );
								}

								// but we record somewhere the fact that this file was deleted
								markFileNotFound( AudioCacheService.this, path );

								// we also must remove the cache map at this point
								if( path.length() > 0 && cacheMaps != null )
									cacheMaps.remove( path );

								changed = true;
							}
							else
							{
								changed = false;
							}
						}
						else
						{
							changed = false;
						}

						// Bumping lastChangeTime makes the next saveIfChanged write the merged
						// result, since lastSaveTime can only be older.
						if( changed )
						{
							// now it should be safe and permissable to save this cache map
							// at a future time...
							lastChangeTime = System.currentTimeMillis();

							// notify all who are interested in this datum
							broadcastLoaded( path );
						}
					}
					else if( path.equals( currentFileName ) )
					{
						// update the cache to be the loaded one
						switchCacheFile( path, true );

						// this completes a wait for now loaded file
						if( path.equals( pendingFileName ) )
							pendingFileName = "";

						// now it should be safe and permissable to save this cache map
						// at a future time...
						lastChangeTime = System.currentTimeMillis();

						// notify all who are interested in this datum
						broadcastLoaded( path );

						loadingFileName = "";
					}
				}
			}
			else if( "com.example.Tembang.Lawas.Malaysia.AudioCacheLoader.broadcast.CANCELLED".equals( action ) )
			{
				final String path = intent.getStringExtra( "com.example.Tembang.Lawas.Malaysia.extra.FILENAME" );
				if( path != null && path.equals( loadingFileName ) )
				{
					// tell our listeners what has been cancelled
					broadcastCancelled( path );

					loadingFileName = "";
				}
			}
			else if( "com.example.Tembang.Lawas.Malaysia.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals( action ) )
			{
				final String path = intent.getStringExtra( "com.example.Tembang.Lawas.Malaysia.extra.FILENAME" );
				final boolean mergeAndDelete = intent.getBooleanExtra( "com.example.Tembang.Lawas.Malaysia.extra.MERGE_AND_DELETE", false );
				// This runs even for a null path, and the key then becomes "notfound_" followed by
				// "null".
				if( mergeAndDelete )
				{
					// a file not found in a merge is recorded in the preferences
					// so it is not tried again
					markFileNotFound( AudioCacheService.this, path );
				}
				else
				if( path != null && path.equals( loadingFileName ) )
				{
					broadcastError();

					loadingFileName = "";
				}
			}
			else if( "com.example.Tembang.Lawas.Malaysia.AudioCacheLoader.broadcast.ERROR".equals( action ) )
			{
				final String path = intent.getStringExtra( "com.example.Tembang.Lawas.Malaysia.extra.FILENAME" );
				final boolean mergeAndDelete = intent.getBooleanExtra( "com.example.Tembang.Lawas.Malaysia.extra.MERGE_AND_DELETE", false );
				if( mergeAndDelete )
				{
					// in a merge and delete, we are not interested in the file name
				}
				else
				if( path != null && path.equals( loadingFileName ) )
				{
					broadcastError();

					loadingFileName = "";
				}
			}
		}
	}
}
