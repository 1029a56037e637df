/*
 * Ends a track-info lookup that produced nothing: it closes the Audio623175 progress dialog, then
 * tells the user with a long toast.
 */
package com.quarero.Tembang.Lawas.Malaysia;

import android.widget.Toast;

final class Audio623175_TrackInfoError implements Runnable
{
	@Override
	public final void run()
	{
		owner.removeDialog(Audio623175.DIALOG_GETTING_TRACK_INFO);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
    
	final Audio623175 owner; 
	
	Audio623175_TrackInfoError(Audio623175 audio623175)
	{
		owner = audio623175; 
	}
	
}
