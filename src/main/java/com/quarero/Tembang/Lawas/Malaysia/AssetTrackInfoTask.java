/*
 * Reads the tags of a bundled track on a background thread. doInBackground takes an opened
 * AssetFileDescriptor as its first parameter, points a MediaMetadataRetriever at that byte range,
 * and leaves the reading to FileTrackInfoTask.read.
 */
package com.quarero.Tembang.Lawas.Malaysia;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled track, given its opened asset. */
public final class AssetTrackInfoTask extends FileTrackInfoTask {
	public AssetTrackInfoTask(MetadataCallback callback) {
		super(callback);
	}

	@Override
	protected TrackInfo doInBackground(Object... params) {
		AssetFileDescriptor afd = (AssetFileDescriptor) params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length are needed because an asset is a slice of the package file,
			// not a file of its own.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return FileTrackInfoTask.read(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			// The retriever is released and the descriptor closed on every path, including the
			// null result after a RuntimeException.
			FileTrackInfoTask.release(retriever);
			try {
				afd.close();
			} catch (IOException e) {
				// Already closed.
			}
		}
	}
}
