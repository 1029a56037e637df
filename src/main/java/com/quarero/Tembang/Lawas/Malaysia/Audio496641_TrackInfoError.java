/*
 * Runnable for a failed track info lookup on Audio496641. It removes the progress dialog and
 * leaves every trackInfo field and showingTrackInfo unchanged.
 */
package com.quarero.Tembang.Lawas.Malaysia;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
final class Audio496641_TrackInfoError implements Runnable {
	final Audio496641 outer;

	Audio496641_TrackInfoError(Audio496641 audio496641) {
		outer = audio496641;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
