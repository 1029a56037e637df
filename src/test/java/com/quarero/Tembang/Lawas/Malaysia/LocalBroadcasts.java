/*
 * Test helpers for the support library's LocalBroadcastManager. reset drops its per-process
 * instance. record collects matching local broadcasts into a list that grows as they are
 * delivered. name trims an action to its last word.
 */
package com.quarero.Tembang.Lawas.Malaysia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** LocalBroadcastManager keeps one instance per process; each test starts with a new one. */
final class LocalBroadcasts {
	private LocalBroadcasts() {
	}

	static void reset() throws Exception {
		// Clearing the static field makes the next getInstance build a new manager, so receivers
		// registered in an earlier test get nothing further.
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** The local broadcasts of these actions (category DEFAULT, as the app sends them), as they arrive. */
	static List<Intent> record(Context context, String... actions) {
		final List<Intent> received = new ArrayList<Intent>();
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				received.add(intent);
			}
		}, filter);
		return received;
	}

	/** The last word of a broadcast's action, such as DOWNLOADED. */
	static String name(Intent intent) {
		// For an action with no dot, lastIndexOf gives -1 and the whole action is returned.
		return intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
	}
}
