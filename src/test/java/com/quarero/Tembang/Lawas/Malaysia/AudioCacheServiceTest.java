/*
 * Drives one AudioCacheService through onStartCommand against a local HTTP server. After each
 * command ServiceRunner runs the started services, so downloads, saves and autoplay finish inside
 * the test. Broadcasts are recorded from setUp on and checked by the last part of their names.
 * Commands that reach AudioService are checked through runner.audioCommands.
 */
package com.quarero.Tembang.Lawas.Malaysia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The cache service as the screens drive it, with its helper services run as Android would start them. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String SCREEN = "com.quarero.Tembang.Lawas.Malaysia.";
	/**
	 * Broadcast names and the SAVE_CACHE action use this prefix; the other commands and extras use
	 * SCREEN.
	 */
	private static final String CACHE = "com.example.Tembang.Lawas.Malaysia.";
	private static final String TRACK = "http://example.com/songs/a.mp3";
	private List<Intent> broadcasts;
	private ServiceRunner runner;
	private Application app;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		LocalBroadcasts.reset();
		// Marks external storage as mounted, so StorageHelper.isStorageAvailable reports true.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TestHttpServer.start();
		// A 40000-byte audio answer and an HTML answer behind an .mp3 path, for the success case
		// and the refusal case.
		TestHttpServer.answer("/songs/a.mp3", "audio/mpeg", new byte[40000]);
		TestHttpServer.answer("/songs/page.mp3", "text/html; charset=utf-8", "<html>not here</html>");
		String prefix = CACHE + "AudioCache.broadcast.";
		broadcasts = LocalBroadcasts.record(app, prefix + "DOWNLOADED", prefix + "ERROR", prefix + "DELETED", prefix + "SAVED", prefix + "LOADED");
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
		runner = new ServiceRunner(app, null, service);
		// The save-and-reload test later reads the cache back under this name.
		service.setCurrentFile("audio_cache.dat");
		runStartedServices();
	}

	private List<String> names() {
		List<String> names = new ArrayList<String>();
		for (Intent intent : broadcasts) {
			names.add(LocalBroadcasts.name(intent));
		}
		return names;
	}

	private void runStartedServices() throws Exception {
		runner.run();
	}

	private void download(String uri) throws Exception {
		// Index 3 marks the play intent, so the test can tell that the autoplay command reached
		// AudioService unchanged.
		Intent play = new Intent(SCREEN + "audio.action.PLAY", null, app, AudioService.class).putExtra(SCREEN + "extra.TRACK_INDEX", 3);
		// Each PendingIntent gets a fresh request code, so two downloads in one test never share
		// an intent made with flags 0.
		service.onStartCommand(new Intent(SCREEN + "AudioCache.action.DOWNLOAD").putExtra(SCREEN + "extra.FROM_URI", uri)
				.putExtra(SCREEN + "extra.AUTOPLAY", true)
				.putExtra(SCREEN + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, RequestCodes.next(), play, 0)), 0, 1);
		runStartedServices();
	}

	@Test
	public void downloadCachesTheTrackThenPlaysIt() throws Exception {
		download(TRACK);
		assertTrue(names().toString(), names().contains("DOWNLOADED"));
		assertTrue(service.isCached(TRACK));
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(TRACK).state);
		// The whole 40000 bytes must be on disk, inside the cache directory.
		File file = new File(service.getCachedPath(service.getItem(TRACK).fileName));
		assertEquals(40000, file.length());
		assertTrue(file.getPath().startsWith(service.getCacheDirectory()));
		// Autoplay fired exactly once, carrying index 3.
		assertEquals(1, runner.audioCommands.size());
		assertEquals(3, runner.audioCommands.get(0).getIntExtra(SCREEN + "extra.TRACK_INDEX", -1));
		// A track that is already cached is not downloaded again, and the download notification goes.
		download(TRACK);
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void anHtmlAnswerIsRefused() throws Exception {
		download("http://example.com/songs/page.mp3");
		assertTrue(names().contains("ERROR"));
		assertFalse(names().contains("DOWNLOADED"));
		assertFalse(service.isCached("http://example.com/songs/page.mp3"));
		// The failed entry is kept with state ERROR rather than dropped, and nothing is played.
		assertEquals(CacheItem.CacheState.ERROR, service.getItem("http://example.com/songs/page.mp3").state);
		assertTrue(runner.audioCommands.isEmpty());
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		download(TRACK);
		File file = new File(service.getCachedPath(service.getItem(TRACK).fileName));
		service.onStartCommand(new Intent(SCREEN + "AudioCache.action.DELETE").putExtra(SCREEN + "extra.FROM_URI", TRACK), 0, 2);
		// Delete is not run through the runner, so the loop polls up to 500 rounds of 10 ms, about
		// 5 s. Each round idles the main looper so that the DELETED broadcast is delivered.
		for (int round = 0; round < 500 && !names().contains("DELETED"); round++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(names().contains("DELETED"));
		assertFalse(file.exists());
		assertFalse(service.isCached(TRACK));
	}

	@Test
	public void savedCacheLoadsAgainAndAnOldCacheFileIsMergedAndDeleted() throws Exception {
		download(TRACK);
		service.onStartCommand(new Intent(CACHE + "AudioCache.action.SAVE_CACHE"), 0, 2);
		runStartedServices();
		assertTrue(names().contains("SAVED"));

		// The first service is destroyed and null is registered for the file's map, so the second
		// service can know TRACK only from the saved file.
		controller.destroy();
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
		AudioCacheService other = Robolectric.buildService(AudioCacheService.class).create().get();
		other.setCurrentFile("audio_cache.dat");
		runStartedServices();
		assertTrue(other.isCached(TRACK));

		// An older cache file with one QUEUED entry is written and merged; both entries must
		// survive, and the old file must be deleted.
		AudioCacheMap old = new AudioCacheMap(10, null);
		old.setStatus("http://example.com/songs/old.mp3", CacheItem.CacheState.QUEUED);
		AudioCacheSaver.writeFile(app, "Audio496638_cache.dat", old);
		other.mergeCacheFile("Audio496638_cache.dat");
		runStartedServices();
		assertTrue(other.hasItem("http://example.com/songs/old.mp3"));
		assertTrue(other.isCached(TRACK));
		assertFalse(app.getFileStreamPath("Audio496638_cache.dat").exists());
	}
}
