/*
 * Checks that external storage is mounted, and gives the fixed folder for downloaded tracks.
 */
package com.quarero.Tembang.Lawas.Malaysia;

import android.os.Environment;

import java.io.File;

/** The external storage that holds the downloaded tracks. */
public final class StorageHelper {
	private StorageHelper() {
	}

	public static boolean isStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** The app's folder of downloaded tracks on external storage. */
	static File getCacheDirectory() {
		// The path is built from the class's package, giving <external
		// root>/Android/data/com.quarero.Tembang.Lawas.Malaysia/files/audio_cache.
		return new File(Environment.getExternalStorageDirectory(), "Android/data/" + StorageHelper.class.getPackage().getName() + "/files/audio_cache");
	}
}
