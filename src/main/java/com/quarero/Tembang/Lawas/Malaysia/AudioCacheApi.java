/*
 * Lets a screen follow state changes of cached items by key, and name the current cache file.
 */
package com.quarero.Tembang.Lawas.Malaysia;

/** What the screens use of the audio cache. */
public interface AudioCacheApi {
	/** Told of every change of a cached item's state. */
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheState status);
	}

	void setCurrentFile(String path);
}
