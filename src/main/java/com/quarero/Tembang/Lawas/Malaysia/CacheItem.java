/*
 * Holds the mutable cache record of one track, whose public and package fields callers change
 * directly. empty() gives a fresh record in state NONE, with empty names, not downloaded and zero
 * progress.
 */
package com.quarero.Tembang.Lawas.Malaysia;

/** The cache record of one track, kept by AudioCacheMap under the track's uri. */
public class CacheItem {
	public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	public CacheState state = CacheState.NONE;
	/** Name of the cached file in the cache folder. */
	public String fileName = "";
	/** The file is in the cache. */
	public boolean downloaded;
	/** Full path of the cached file. */
	String fullPath = "";
	/** Download progress or playback position. */
	int progress;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
