package com.quarero.Tembang.Lawas.Malaysia;

import android.widget.Toast;

final class Audio623587$19
  implements Runnable
{
  final Audio623587 activity;

  Audio623587$19(Audio623587 paramAudio623587)
  {
    this.activity = paramAudio623587;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Dialog 3 is dismissed first. Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
