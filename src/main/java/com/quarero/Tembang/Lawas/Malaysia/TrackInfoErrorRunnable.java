/*
 * Runnable that removes dialog 3 from the owner and shows a long toast saying the track
 * information could not be fetched.
 */
package com.quarero.Tembang.Lawas.Malaysia;

import android.widget.Toast;

final class TrackInfoErrorRunnable
implements Runnable
{
	final Audio623082 owner;

	TrackInfoErrorRunnable(Audio623082 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			.show();
	}

}
