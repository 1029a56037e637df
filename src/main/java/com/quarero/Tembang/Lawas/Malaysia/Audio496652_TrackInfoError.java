/*
 * Runnable for a failed track info lookup on Audio496652. It closes DIALOG_GETTING_TRACK_INFO and
 * shows a long toast, and no track info field changes.
 */
package com.quarero.Tembang.Lawas.Malaysia;

import android.widget.Toast;

final class Audio496652_TrackInfoError
    implements Runnable
{

    private final Audio496652 owner;

    Audio496652_TrackInfoError(Audio496652 audio496652)
    {
        owner = audio496652;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(Audio496652.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
