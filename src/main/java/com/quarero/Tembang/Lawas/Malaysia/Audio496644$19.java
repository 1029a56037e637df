package com.quarero.Tembang.Lawas.Malaysia;

import android.widget.Toast;

final class Audio496644$19
        implements Runnable
{
    final Audio496644 outer;

    Audio496644$19(Audio496644 paramAudio496644)
    {
        this.outer = paramAudio496644;
    }

    @Override
    public final void run()
    {
        this.outer.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
