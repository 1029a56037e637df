/*
 * Drives the services a Robolectric test has started, since Robolectric only records startService
 * calls. run polls the recorded intents and dispatches each by its component class: FileDownloader
 * is built and started so it downloads on its own thread, other intent services get onHandleIntent
 * called directly, and the given audio and cache instances receive onStartCommand. Download starts
 * are counted against recorded end broadcasts so run also waits for every download. await repeats
 * run until a test's condition holds.
 */
package com.quarero.Tembang.Lawas.Malaysia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Runs the services that the app started, as Android would: intent services handle their intent,
 * the downloader downloads on its thread, and the audio and cache services get their commands.
 */
final class ServiceRunner {
	/**
	 * Every intent started for AudioService, in order, kept even when no audio instance was given
	 * so tests can inspect the commands.
	 */
	final List<Intent> audioCommands = new ArrayList<Intent>();
	private final Application app;
	private final AudioService audio;
	private final AudioCacheService cache;
	/**
	 * Filled from construction on; each download that finishes, is cancelled or fails adds one
	 * entry, and run compares its size with downloadsStarted.
	 */
	private final List<Intent> downloadsEnded;
	private int downloadsStarted;

	ServiceRunner(Application app, AudioService audio, AudioCacheService cache) {
		this.app = app;
		this.audio = audio;
		this.cache = cache;
		String prefix = "com.example.Tembang.Lawas.Malaysia.FileDownloader.broadcast.";
		downloadsEnded = LocalBroadcasts.record(app, prefix + "DOWNLOADED", prefix + "CANCELLED", prefix + "ERROR");
	}

	/** Runs started services until none is left and every download has ended. */
	void run() throws Exception {
		// Bounded at 1000 rounds so a download that never ends cannot hang the test.
		for (int round = 0; round < 1000; round++) {
			// Idling first delivers pending broadcasts and posted work, which may start more
			// services or record a download end.
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(app).getNextStartedService();
			// Done only when nothing is queued and every download started has broadcast its end;
			// with two started and one ended, it sleeps and polls again.
			if (next == null && downloadsStarted == downloadsEnded.size()) {
				return;
			} else if (next == null) {
				Thread.sleep(10);
				continue;
			}
			Class<?> service = Class.forName(next.getComponent().getClassName());
			if (service == FileDownloader.class) {
				downloadsStarted++;
				Robolectric.buildService(FileDownloader.class, next).create().startCommand(0, 1);
			} else if (IntentService.class.isAssignableFrom(service)) {
				// onHandleIntent is protected, so it is invoked by reflection; the work runs
				// synchronously on the test thread.
				IntentService intentService = Robolectric.buildService(service.asSubclass(IntentService.class)).create().get();
				Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(intentService, next);
			} else if (service == AudioService.class) {
				audioCommands.add(next);
				if (audio != null) {
					audio.onStartCommand(next, 0, 1);
				}
			} else if (service == AudioCacheService.class && cache != null && next.getAction() != null) {
				// Robolectric lists bind intents with the started ones; a bind carries no action.
				cache.onStartCommand(next, 0, 1);
			}
		}
	}

	/** Runs the main thread and the services until the condition holds, for at most five seconds. */
	void await(Callable<Boolean> condition) throws Exception {
		// The condition is checked before each round; after 500 rounds the loop stops without
		// failing, leaving the caller's assertions to catch a condition that never held.
		for (int round = 0; round < 500 && !condition.call(); round++) {
			run();
			Thread.sleep(10);
		}
		// One last run drains services started by whatever made the condition true.
		run();
	}
}
