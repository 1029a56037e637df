/*
 * Handles only SET_DOWNLOADED intents; any other intent is dropped without a broadcast. It uses
 * the map that AudioCacheService holds under the given file name. If there is none, it reads the
 * file, and if the file does not exist it starts an empty map. It then records the key's path,
 * downloaded flag and DOWNLOADED state and rewrites the file.
 */
package com.quarero.Tembang.Lawas.Malaysia;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Marks a finished download in the cache file that it was made for, when that file is no longer
 * AudioCacheService's current one, and saves it; then broadcasts SAVED, or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String PREFIX = AudioCacheSaver.PREFIX;
	private static final String ACTION_SET_DOWNLOADED = PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.cacheNotification(this));
	}

	@Override
	public void onDestroy() {
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
			return;
		}
		String fileName = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(PREFIX + "extra.KEY");
		String path = intent.getStringExtra(PREFIX + "extra.PATH");
		// Built before the work, so every failure below still reports the key. The action becomes
		// SAVED only after the write succeeds.
		Intent done = new Intent(PREFIX + "AudioCacheUpdater.broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(PREFIX + "extra.KEY", key);
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
			if (map == null) {
				map = getFileStreamPath(fileName).exists() ? AudioCacheLoader.readFile(this, fileName)
						: new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
			}
			map.setPath(key, path);
			map.setCached(key, true);
			// setStatus also tells the map's statusListener, if the map has one.
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			AudioCacheSaver.writeFile(this, fileName, map);
			// Passes the path and the request's autoplay flag and autoplay intent back unchanged.
			done.setAction(PREFIX + "AudioCacheUpdater.broadcast.SAVED").putExtra(PREFIX + "extra.PATH", path)
					.putExtra(PREFIX + "extra.AUTOPLAY", intent.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false))
					.putExtra(PREFIX + "extra.AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra(PREFIX + "extra.AUTOPLAY_INTENT"));
		} catch (IOException | RuntimeException e) {
			// Reported as ERROR.
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(done);
	}
}
