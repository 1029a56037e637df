/*
 * Runnable for a failed track info lookup on Audio496644. It closes the progress dialog and shows
 * a long toast, and it changes no trackInfo field.
 */
package com.quarero.Tembang.Lawas.Malaysia;

import android.widget.Toast;

final class Audio496644_TrackInfoError
        implements Runnable
{
    final Audio496644 outer;

    Audio496644_TrackInfoError(Audio496644 audio496644)
    {
        this.outer = audio496644;
    }

    @Override
    public final void run()
    {
        this.outer.removeDialog(Audio496644.GETTING_TRACK_INFO_DIALOG);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
