/*
 * Handles one intent at a time on the IntentService worker thread. A missing, empty or nonexistent
 * file name gives FILE_NOT_FOUND without any read. A readable file becomes a fresh map of
 * AudioCacheService's default size, which is handed to AudioCacheService. The result broadcast
 * echoes the file name and the MERGE_AND_DELETE flag from the request.
 */
package com.quarero.Tembang.Lawas.Malaysia;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app-private cache file FILENAME into a new cache map, registers it with
 * AudioCacheService under that name, then broadcasts LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {
	private static final String EXTRA_MERGE_AND_DELETE = AudioCacheSaver.PREFIX + "extra.MERGE_AND_DELETE";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	/**
	 * Also used by AudioCacheUpdater. The stream is closed even when readFrom throws, and the
	 * IOException passes to the caller.
	 */
	static AudioCacheMap readFile(Context context, String fileName) throws IOException {
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		InputStream in = context.openFileInput(fileName);
		try {
			map.readFrom(in);
		} finally {
			in.close();
		}
		return map;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent != null ? intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME) : null;
		String result;
		if (fileName == null || fileName.length() == 0 || !getFileStreamPath(fileName).exists()) {
			result = "FILE_NOT_FOUND";
		} else {
			try {
				AudioCacheService.registerCacheMap(fileName, readFile(this, fileName));
				result = "LOADED";
			} catch (IOException e) {
				result = "ERROR";
			}
		}
		Intent done = new Intent(AudioCacheSaver.PREFIX + "AudioCacheLoader.broadcast." + result).addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(AudioCacheSaver.EXTRA_FILENAME, fileName)
				.putExtra(EXTRA_MERGE_AND_DELETE, intent != null && intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(done);
	}
}
