package com.quarero.Tembang.Lawas.Malaysia;

import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;

/** LocalBroadcastManager keeps one instance per process; each test starts with a new one. */
final class LocalBroadcasts {
	private LocalBroadcasts() {
	}

	static void reset() throws Exception {
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}
}
