/*
 * Removes dialog 3 from the given Audio496648 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.quarero.Tembang.Lawas.Malaysia;

import android.widget.Toast;

final class UnableToGetTrackInfoTask implements Runnable {
    final Audio496648 audio;
    
    UnableToGetTrackInfoTask(final Audio496648 audio) {
    	this.audio = audio;
    }
    
    @Override
    public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio,
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
    }

}
