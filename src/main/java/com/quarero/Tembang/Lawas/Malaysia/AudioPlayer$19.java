package com.quarero.Tembang.Lawas.Malaysia;

import android.widget.Toast;

final class AudioPlayer$19
  implements Runnable
{
  final AudioPlayer activity;

  AudioPlayer$19(AudioPlayer paramAudioPlayer)
  {
    this.activity = paramAudioPlayer;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Dialog 3 is dismissed first. Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
