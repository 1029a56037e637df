/*
 * Plays two asset tones through AudioService under Robolectric's ShadowMediaPlayer, advancing the
 * main looper's clock so that preparation and playback can finish. STATE_CHANGED broadcasts are
 * recorded and read back as their STATE extras, so a test can assert the order of states.
 */
package com.quarero.Tembang.Lawas.Malaysia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String PKG = "com.quarero.Tembang.Lawas.Malaysia.";
	private List<Intent> stateChanges;
	private Context context;
	private ServiceController<AudioService> controller;
	private AudioService service;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				// Every source lasts 2000 ms and takes 10 ms to prepare. A 50 ms idle after a
				// command therefore reaches Playing, and 3 s ends a track.
				return new ShadowMediaPlayer.MediaInfo(2000, 10);
			}
		});
		stateChanges = LocalBroadcasts.record(context, PKG + "broadcast.STATE_CHANGED");
		controller = Robolectric.buildService(AudioService.class).create();
		service = controller.get();
		service.onBind(new Intent(PKG + "audio.action.START"));
	}

	private String states() {
		List<String> states = new ArrayList<String>();
		for (Intent intent : stateChanges) {
			states.add(intent.getStringExtra(PKG + "extra.STATE"));
		}
		return states.toString();
	}

	private static Playlist tones(String id) {
		// Two asset tracks, Tone A and Tone B, both with empty descriptions.
		return new Playlist.PlaylistExpander(id, "Tones").expand(new String[] {"tone_a.wav", "tone_b.wav"},
				new String[] {"Tone A", "Tone B"}, new String[] {"", ""}, new String[] {"asset", "asset"}).build();
	}

	private void command(String action, int index) {
		Intent intent = new Intent(action);
		if (index >= 0) {
			intent.putExtra(PKG + "extra.TRACK_INDEX", index);
		}
		service.onStartCommand(intent, 0, 1);
		idle(Duration.ofMillis(50));
	}

	private static void idle(Duration duration) {
		shadowOf(Looper.getMainLooper()).idleFor(duration);
	}

	@Test
	public void playsPausesGoesOnAndStopsAfterTheLastTrackUnlessRepeating() {
		Playlist playlist = tones("Audio496638/playlist_931864_245788_496638");
		service.setPlaylist(playlist);
		command(service.getPlayAction(), 0);
		assertEquals("[Preparing, Playing]", states());
		assertTrue(service.isPrepared());
		assertEquals(2000, service.getDuration());
		assertEquals("Tone A", service.getNowPlayingText());
		Notification notification = shadowOf(service).getLastForegroundNotification();
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		// The notification opens the activity named by the part of the playlist id before the
		// slash, and marks the intent as coming from the notification.
		assertEquals(PKG + "Audio496638", open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("fromNotification", false));

		command(service.getPauseAction(), -1);
		assertTrue(service.isPaused());
		// Next during a pause moves to index 1 and starts playing.
		command(service.getNextAction(), -1);
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
		// 3 s is longer than the 2000 ms track; with no repeat, the end of the last track stops
		// both the service and the playlist's state.
		idle(Duration.ofSeconds(3));
		assertTrue(service.isStopped());
		assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		command(service.getPlayAction(), 1);
		// Cleared after the play, so only the states from the track's end are checked: a repeated
		// track prepares and plays again at the same index.
		stateChanges.clear();
		idle(Duration.ofSeconds(3));
		assertEquals("[Preparing, Playing]", states());
		assertEquals(1, playlist.getCurrentIndex());
		command(service.getStopAction(), -1);
		assertTrue(service.isStopped());
		// Stop also drops the foreground notification.
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void playOfAnotherPlaylistWaitsForItsManagersLoad() throws Exception {
		// The service holds a different playlist, so the play intent's id does not match it and
		// the saved playlist must be loaded.
		service.setPlaylist(tones("Audio496641/other"));
		Playlist saved = tones("Audio496638/playlist_931864_245788_496638");
		new Playlist.PlaylistLoader(saved).save(context, "Audio496638_playlist.json");
		Intent load = Audio496638_PlaylistManager.createLoadIntent(context, "Audio496638_playlist.json");
		Intent play = new Intent(service.getPlayAction()).putExtra(PKG + "extra.TRACK_INDEX", 1)
				.putExtra(PKG + "extra.PLAYLIST_ID", saved.id)
				.putExtra(PKG + "extra.PLAYLIST_MANAGER_PREFIX", Audio496638_PlaylistManager.getActionPrefix())
				.putExtra(PKG + "extra.TITLE", "Tone B")
				.putExtra(PKG + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, 0));
		service.onStartCommand(play, 0, 1);
		// The title extra is shown at once, before any loading.
		assertEquals("Tone B", service.getNowPlayingText());
		// The service has started the load PendingIntent. The test runs it on the manager by hand
		// and then idles so the result reaches the service.
		Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(load.getAction(), sent.getAction());
		Audio496638_PlaylistManager manager = Robolectric.buildService(Audio496638_PlaylistManager.class).create().get();
		manager.onHandleIntent(sent);
		idle(Duration.ofMillis(50));
		assertTrue(service.getPlaylist().isSamePlaylist(saved));
		// After the load, the service plays the saved playlist at the requested index 1.
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		assertTrue(service.isPlaying());
	}
}
