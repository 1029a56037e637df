/*
 * Holds the seven status-page fields in page order, with one shared all-zero instance meaning
 * none.
 */
package com.quarero.Tembang.Lawas.Malaysia;

/** The statistics of a live stream, as its server's status page gives them. */
public final class StreamInfo {
	/**
	 * A new StreamInfo with these same values is a different object, so it does not count as
	 * empty().
	 */
	private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	/** Non-zero while the stream is on air. */
	final int online;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	/** In kbps. */
	final int bitrate;
	private final String songTitle;

	public StreamInfo(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		// A null title becomes empty, so getSongTitle never returns null.
		this.songTitle = songTitle != null ? songTitle : "";
	}

	/** The one instance that stands for no statistics; compared by identity. */
	public static StreamInfo empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}
}
