/*
 * Runs once per entry of MainActivity.SCREENS and builds that screen's <screen>_PlaylistManager
 * IntentService. It feeds the service LOAD, EXPAND (with save afterwards) and CANCEL intents,
 * straight through onHandleIntent. A local test HTTP server serves the screen's remote m3u, and
 * LocalBroadcasts records what the manager sends under its per-screen prefix. The resulting
 * Playlist is set and read through the manager's static setter and getter, which are found by
 * signature rather than by name. Results are judged by the last broadcast's suffix, its STATUS
 * extra and the JSON file left in the files directory.
 */
package com.quarero.Tembang.Lawas.Malaysia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** LOAD, EXPAND, SAVE and CANCEL of every screen's playlist manager, as the screens send them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String PKG = "com.quarero.Tembang.Lawas.Malaysia.";
	/**
	 * Extras share one PlaylistManager prefix for all screens, while actions and broadcasts use
	 * the per-screen prefix built in the constructor.
	 */
	private static final String EXTRA = PKG + "PlaylistManager.extra.";

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		List<Object[]> screens = new ArrayList<Object[]>();
		for (String screen : MainActivity.SCREENS) {
			screens.add(new Object[] {screen});
		}
		return screens;
	}

	private final String screen;
	private final String prefix;
	private List<Intent> received;
	private Context context;
	private IntentService manager;

	public PlaylistManagerTest(String screen) {
		this.screen = screen;
		// For screen Audio496638 this gives
		// com.quarero.Tembang.Lawas.Malaysia.Audio496638.PlaylistManager., so EXPAND is sent as
		// ...PlaylistManager.action.EXPAND and answered with
		// ...PlaylistManager.broadcast.PLAYLIST_EXPANDED.
		this.prefix = PKG + screen + ".PlaylistManager.";
	}

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		TestHttpServer.start();
		TestHttpServer.answer("/" + screen + "/playlist.m3u", "audio/x-mpegurl", "#EXTINF:60,Remote song\nsong.mp3\n");
		// The receiver is registered before the manager is built, so every broadcast from its
		// creation onward ends up in received, in delivery order.
		received = LocalBroadcasts.record(context, prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
				prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
		// create() runs the service's onCreate, which must happen before any intent is handed to
		// it.
		manager = (IntentService) Robolectric.buildService(Class.forName(PKG + screen + "_PlaylistManager").asSubclass(IntentService.class)).create().get();
	}

	/**
	 * Returns the first static method that either takes exactly one Playlist (setter) or takes
	 * nothing and returns Playlist (getter). getDeclaredMethods has no fixed order, so each
	 * manager class is expected to declare only one of each.
	 */
	private Method staticMethod(boolean setter) {
		for (Method m : manager.getClass().getDeclaredMethods()) {
			boolean takesPlaylist = Arrays.equals(m.getParameterTypes(), new Class<?>[] {Playlist.class});
			if (Modifier.isStatic(m.getModifiers()) && (setter ? takesPlaylist
					: m.getReturnType() == Playlist.class && m.getParameterTypes().length == 0)) {
				m.setAccessible(true);
				return m;
			}
		}
		throw new AssertionError("no static playlist " + (setter ? "setter" : "getter"));
	}

	private void handle(String action, Intent intent) throws Exception {
		intent.setAction(prefix + "action." + action);
		// onHandleIntent is protected, so it is invoked reflectively, running the work
		// synchronously on the test thread instead of on the service's worker thread.
		// LocalBroadcastManager posts deliveries to the main looper, so idling it is what fills
		// received.
		Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		onHandleIntent.invoke(manager, intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String lastBroadcast() {
		// Strips the prefix and "broadcast.", so ...broadcast.PLAYLIST_SAVED gives PLAYLIST_SAVED.
		// It throws IndexOutOfBoundsException when nothing has been received.
		return received.get(received.size() - 1).getAction().substring(prefix.length() + "broadcast.".length());
	}

	private Intent expandIntent() {
		// Resource ids are looked up by name from the screen prefix; getIdentifier gives 0 for an
		// array the screen lacks.
		int files = context.getResources().getIdentifier(screen + "_track_files", "array", context.getPackageName());
		int titles = context.getResources().getIdentifier(screen + "_track_titles", "array", context.getPackageName());
		int descriptions = context.getResources().getIdentifier(screen + "_track_descriptions", "array", context.getPackageName());
		int types = context.getResources().getIdentifier(screen + "_track_types", "array", context.getPackageName());
		// SAVE_AFTER_EXPANDING asks for the expanded list to be written to FILENAME. The expand
		// test checks this through a final PLAYLIST_SAVED and the file in getFilesDir.
		return new Intent().putExtra(EXTRA + "FILES_RES_ID", files).putExtra(EXTRA + "TITLES_RES_ID", titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions).putExtra(EXTRA + "TRACK_TYPES_RES_ID", types)
				.putExtra(EXTRA + "FILENAME", screen + "_playlist.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	private void setTemplate() throws Exception {
		Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(context);
		// substring(5) drops the first five characters of the screen name, so Audio496638 gives
		// the name Audio496638/playlist_931864_245788_496638.
		template.name = screen + "/playlist_931864_245788_" + screen.substring(5);
		template.ownerClassName = PKG + screen;
		// Every test installs this template through the static setter before sending EXPAND.
		staticMethod(true).invoke(null, template.build());
	}

	@Test
	public void expandBroadcastsTheExpandedPlaylistAndSavesIt() throws Exception {
		setTemplate();
		handle("EXPAND", expandIntent());
		// The first broadcast must be PLAYLIST_EXPANDED and the last PLAYLIST_SAVED. The full
		// received list serves as the failure message.
		assertTrue(received.toString(), received.get(0).getAction().endsWith("PLAYLIST_EXPANDED"));
		assertEquals("PLAYLIST_SAVED", lastBroadcast());
		Playlist expanded = (Playlist) staticMethod(false).invoke(null);
		// The served m3u contributes exactly one entry, Remote song, and it lands at index 3 of
		// the four tracks.
		assertEquals(4, expanded.size());
		assertEquals("Remote song", expanded.getItem(3).title);
		assertTrue(new File(context.getFilesDir(), screen + "_playlist.json").exists());
		// A play of that playlist that the audio service is sent after a download takes the expanded copy.
		AudioService audio = Robolectric.buildService(AudioService.class).create().get();
		// The PLAY intent names the playlist only by its id. The identity check below requires the
		// audio service to resolve that id to the very object the manager built, not an equal one.
		audio.onStartCommand(new Intent(audio.getPlayAction()).putExtra(PKG + "extra.PLAYLIST_ID", expanded.id), 0, 1);
		assertTrue(audio.getPlaylist() == expanded);
	}

	@Test
	public void loadTakesAFreshSavedPlaylistAndRefusesAStaleOrUnreadableOne() throws Exception {
		setTemplate();
		handle("EXPAND", expandIntent());
		received.clear();
		// 86400000 ms is one day, the largest age a saved file may have and still be loaded.
		Intent load = new Intent().putExtra(EXTRA + "FILENAME", screen + "_playlist.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
		handle("LOAD", load);
		assertEquals("PLAYLIST_LOADED", lastBroadcast());
		Playlist loaded = (Playlist) staticMethod(false).invoke(null);
		assertEquals(4, loaded.size());

		File file = new File(context.getFilesDir(), screen + "_playlist.json");
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		// Back-dating the saved timestamp by two days puts it past MAX_AGE_MILLISECS, so LOAD must
		// answer PLAYLIST_NOT_LOADED.
		json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
		Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
		handle("LOAD", load);
		assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
		// Unreadable content is reported differently from a stale file: the last broadcast carries
		// STATUS ERROR_LOADING.
		Files.write(file.toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
		handle("LOAD", load);
		assertEquals(PlaylistStatus.ERROR_LOADING.name(), received.get(received.size() - 1).getStringExtra(EXTRA + "STATUS"));
		assertTrue(file.delete());
		// A missing file ends in PLAYLIST_NOT_LOADED, like a stale one, not in an error.
		handle("LOAD", load);
		assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
	}

	@Test
	public void cancelStopsTheExpansion() throws Exception {
		setTemplate();
		// CANCEL arrives through onStartCommand before EXPAND is handled. Afterwards every
		// recorded broadcast must be an ERROR, and there must be exactly one, with status
		// CANCELLED_EXPANDING.
		manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
		handle("EXPAND", expandIntent());
		List<String> statuses = new ArrayList<String>();
		for (Intent intent : received) {
			assertTrue(intent.getAction().endsWith("ERROR"));
			statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
		}
		assertEquals("[CANCELLED_EXPANDING]", statuses.toString());
	}
}
