/*
 * Closes the Audio623587 progress dialog and shows a long toast saying the track info could not be
 * fetched; no other state of the activity changes.
 */
package com.quarero.Tembang.Lawas.Malaysia;

import android.widget.Toast;

final class Audio623587_TrackInfoError
  implements Runnable
{
  final Audio623587 activity;

  Audio623587_TrackInfoError(Audio623587 audio623587)
  {
    this.activity = audio623587;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(Audio623587.DIALOG_GETTING_TRACK_INFO_ID);
    // Dialog 3 is dismissed first. Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
