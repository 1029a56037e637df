/*
 * Carries the title, artist, album and year read from a track's tags, unchanged.
 */
package com.quarero.Tembang.Lawas.Malaysia;

/** The tags of a track file; each may be null. */
public final class TrackInfo {
	final String title;
	final String artist;
	final String album;
	final String year;

	public TrackInfo(String title, String artist, String album, String year) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
