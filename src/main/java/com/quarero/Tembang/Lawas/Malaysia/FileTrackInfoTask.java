/*
 * Reads the title, artist, album and year tags with MediaMetadataRetriever in doInBackground. It
 * passes the result to the callback in onPostExecute, or null when the source cannot be read.
 */
package com.quarero.Tembang.Lawas.Malaysia;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a track file, local or remote, given its path or URL. */
public class FileTrackInfoTask extends TrackInfoTask<TrackInfo> {
	private final MetadataCallback callback;

	public FileTrackInfoTask(MetadataCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(Object... params) {
		String path = (String) params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Remote sources use the overload that takes a header map; an empty map adds no
			// headers.
			if (path.startsWith("http://") || path.startsWith("https://")) {
				retriever.setDataSource(path, new HashMap<String, String>());
			} else {
				retriever.setDataSource(path);
			}
			return read(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			release(retriever);
		}
	}

	/**
	 * Each field is null when the file lacks that tag, since extractMetadata returns null for
	 * absent keys.
	 */
	static TrackInfo read(MediaMetadataRetriever retriever) {
		return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
	}

	/**
	 * A failure to release is swallowed, so it cannot replace the result or null returned from the
	 * finally block.
	 */
	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (Exception e) {
			// Nothing more to free.
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		callback.onMetadata(trackInfo);
	}
}
