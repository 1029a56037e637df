/*
 * Both checks give the same answer: whether StorageHelper reports storage available. Network state
 * plays no part in either.
 */
package com.quarero.Tembang.Lawas.Malaysia;

/** When the cache may be used and downloads may start. */
public final class NetworkPolicy {
	private NetworkPolicy() {
	}

	/** Cached files can be checked and played while their storage is there. */
	public static boolean isCacheAllowed() {
		return StorageHelper.isStorageAvailable();
	}

	/** Queued downloads may start while there is storage to take them. */
	public static boolean isDownloadAllowed() {
		return StorageHelper.isStorageAvailable();
	}
}
