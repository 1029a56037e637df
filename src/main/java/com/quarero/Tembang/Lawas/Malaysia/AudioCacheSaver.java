/*
 * Each request carries a file name, and the map to write is looked up in AudioCacheService under
 * that name, so it must be registered there first. The service stays in the foreground from
 * creation to destruction under a low-importance notification that AudioCacheUpdater also uses. A
 * missing map and a write failure both end in ERROR, and the result broadcast carries the file
 * name back.
 */
package com.quarero.Tembang.Lawas.Malaysia;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map that AudioCacheService registered under FILENAME to the app-private file of
 * that name, then broadcasts SAVED, or ERROR.
 */
public class AudioCacheSaver extends IntentService {
	/**
	 * AudioCacheLoader and AudioCacheUpdater build their actions and extras from this prefix, so
	 * their receivers must use it exactly.
	 */
	static final String PREFIX = "com.example.Tembang.Lawas.Malaysia.";
	static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_save_notification, cacheNotification(this));
	}

	@Override
	public void onDestroy() {
		stopForeground(true);
		super.onDestroy();
	}

	/** The quiet notification that the cache services show while they work in the foreground. */
	static Notification cacheNotification(Context context) {
		// Notification channels exist only from API 26. Creating an existing id again adds no
		// second channel, so this runs on every call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) context.getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
					"audio_cache", context.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		return new NotificationCompat.Builder(context, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel)).build();
	}

	static void writeFile(Context context, String fileName, AudioCacheMap map) throws IOException {
		// MODE_PRIVATE replaces any earlier content of the file. The stream is closed even when
		// writeTo throws.
		OutputStream out = context.openFileOutput(fileName, MODE_PRIVATE);
		try {
			map.writeTo(out);
		} finally {
			out.close();
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent != null ? intent.getStringExtra(EXTRA_FILENAME) : null;
		AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		// Starts as ERROR, so a missing name or an unregistered map falls through to the failure
		// broadcast.
		String result = "ERROR";
		if (map != null) {
			try {
				writeFile(this, fileName, map);
				result = "SAVED";
			} catch (IOException e) {
				// Reported as ERROR.
			}
		}
		Intent done = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result).addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA_FILENAME, fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(done);
	}
}
