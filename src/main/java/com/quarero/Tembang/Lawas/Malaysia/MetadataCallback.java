/*
 * FileTrackInfoTask calls onMetadata from onPostExecute, with null after a failed read.
 */
package com.quarero.Tembang.Lawas.Malaysia;

/** Gets the tags that a file or asset task read; null when none could be read. */
public interface MetadataCallback {
	void onMetadata(TrackInfo trackInfo);
}
