/*
 * Repeats a given tick every half second on the main looper until stopped. start posts the loop
 * once, so the first tick comes one interval later, and each run calls the tick and then posts
 * itself again.
 */
package com.quarero.Tembang.Lawas.Malaysia;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread at a fixed interval, for the blinking time of a paused track. */
public final class BlinkController {
	private static final long INTERVAL_MILLISECS = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;
	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			tick.run();
			handler.postDelayed(this, INTERVAL_MILLISECS);
		}
	};

	public BlinkController(Runnable tick) {
		this.tick = tick;
	}

	public void start() {
		// The running flag keeps a second start from posting a second loop, which would double the
		// tick rate.
		if (!running) {
			running = true;
			handler.postDelayed(loop, INTERVAL_MILLISECS);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(loop);
	}
}
