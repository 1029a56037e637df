/*
 * Drives each screen of MainActivity.SCREENS end to end. It opens the screen from the launcher
 * list and operates it through row clicks, row context menus, buttons and option items. setUp
 * serves the screen's m3u and a 7.html page from the test HTTP server, gives every media source a
 * 2000 ms length, and answers the screen's bind requests with directly created AudioService and
 * AudioCacheService instances. ServiceRunner holds the app and both services, and every
 * interaction is followed by runner.run() before anything is checked. Assertions read the
 * services' state, the activity's views, toasts, dialogs, started intents and shared preferences.
 */
package com.quarero.Tembang.Lawas.Malaysia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.Callable;

/** What every screen does, opened from the launcher as a user opens it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
	private static final String PKG = "com.quarero.Tembang.Lawas.Malaysia.";

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		Object[][] screens = new Object[MainActivity.SCREENS.length][];
		for (int i = 0; i < screens.length; i++) {
			screens[i] = new Object[] {MainActivity.SCREENS[i]};
		}
		return Arrays.asList(screens);
	}

	private final String screen;
	private Application app;
	private AudioService audio;
	private AudioCacheService cache;
	private ServiceRunner runner;
	private ActivityController<? extends Activity> controller;
	private Activity activity;

	public ScreenTest(String screen) {
		this.screen = screen;
	}

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// A new LocalBroadcastManager for each test, so receivers registered by the previous
		// test's activity or services miss this test's broadcasts.
		LocalBroadcasts.reset();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TestHttpServer.start();
		// Two remote songs; together with the screen's own entries they make the five rows the
		// tests expect, with Song one at row 3 and Song two at row 4.
		TestHttpServer.answer("/" + screen + "/playlist.m3u", "audio/x-mpegurl", "#EXTINF:60,Song one\nsong1.mp3\n#EXTINF:60,Song two\nsong2.mp3\n");
		// The live-stream info test expects its listener figures 12 and 9 and its bitrate 128 to
		// come from this body.
		TestHttpServer.answer("/7.html", "text/html", "<body>12,1,40,100,9,128,Live song</body>");
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				// Every source reports a 2000 ms duration and a 10 ms preparation delay. The
				// duration is why the total time reads 0:02, the seek bar maximum is 2000, and a
				// 2500 ms idle passes the end of a track.
				return new ShadowMediaPlayer.MediaInfo(2000, 10);
			}
		});
		audio = Robolectric.buildService(AudioService.class).create().get();
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		// One binder answers the START and PLAY bind intents alike, so whichever action the screen
		// binds with, it reaches this audio instance.
		IBinder audioBinder = audio.onBind(null);
		for (String action : new String[] {"audio.action.START", "audio.action.PLAY"}) {
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(PKG + action, null, app, AudioService.class),
					new ComponentName(app, AudioService.class), audioBinder);
		}
		// The cache service is bound by an explicit intent with no action.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cache.onBind(null));
		runner = new ServiceRunner(app, audio, cache);
	}

	/** Opens the screen from the launcher and lets its playlist manager fill the list. */
	private void launch(Bundle state) throws Exception {
		Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
		int position = Arrays.asList(MainActivity.SCREENS).indexOf(screen);
		// The click position is the screen's index in SCREENS. The launcher's item-click handling
		// is expected to need only the position, so no view is passed.
		list.performItemClick(null, position, position);
		Intent open = shadowOf(launcher).getNextStartedActivity();
		controller = Robolectric.buildActivity(Class.forName(open.getComponent().getClassName()).asSubclass(Activity.class), open);
		// Creating and starting first lets a fresh screen's title be checked for no_track before
		// postCreate and resume. With saved state, restoreInstanceState runs between start and
		// postCreate, the order of a real recreation.
		controller.create(state).start();
		activity = controller.get();
		if (state == null) {
			assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
		}
		(state == null ? controller : controller.restoreInstanceState(state)).postCreate(state).resume().visible();
		// This first run lets the playlist manager expand or load the list that the tests then
		// read.
		runner.run();
		while (shadowOf(app).getNextStartedActivity() != null) {
			// The launch itself is no activity that the screen started.
		}
	}

	private RecyclerView list() {
		RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
		// An exact 480×1600 measure and layout make the RecyclerView bind its rows. It is redone
		// on every call because the adapter may have changed since the last one.
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 1600);
		return recycler;
	}

	private View row(int position) {
		// A position outside the laid-out 1600 px has no view holder, and the call fails with a
		// NullPointerException.
		return list().findViewHolderForAdapterPosition(position).itemView;
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void click(int id) throws Exception {
		activity.findViewById(id).performClick();
		runner.run();
	}

	private void tapRow(int position) throws Exception {
		row(position).performClick();
		runner.run();
	}

	/** Opens a row's context menu through its long-press listener and picks the entry of that group. */
	private void rowMenu(int position, int group) throws Exception {
		// createContextMenu needs a real ContextMenu to reach the row's listener, and the platform
		// builder is only reachable by reflection.
		ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
				.getConstructor(android.content.Context.class).newInstance(activity);
		row(position).createContextMenu(menu);
		MenuItem chosen = null;
		for (int i = 0; i < menu.size(); i++) {
			// Items are matched by group, not by id, and if several share the group the last one
			// wins. In the tests below, group 6 opens track info, 2 the notification sound, 3 the
			// alarm and 4 sharing.
			if (menu.getItem(i).getGroupId() == group) {
				chosen = menu.getItem(i);
			}
		}
		assertNotNull("no entry of group " + group, chosen);
		// The chosen item goes to the activity as if the user had tapped it.
		activity.onContextItemSelected(chosen);
		runner.run();
	}

	private Menu optionsMenu() {
		MenuBuilder menu = new MenuBuilder(activity);
		// Preparing after creating makes the checked items reflect the current shuffle and repeat
		// modes.
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	private void option(int id) throws Exception {
		activity.onOptionsItemSelected(optionsMenu().findItem(id));
		runner.run();
	}

	private void await(Callable<Boolean> condition) throws Exception {
		runner.await(condition);
	}

	private Dialog trackInfoDialog() throws Exception {
		// Waits through runner.await until the latest dialog is showing and has the track-info
		// title view, so a dialog of another kind does not count.
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Dialog dialog = ShadowDialog.getLatestDialog();
				return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
			}
		});
		return ShadowDialog.getLatestDialog();
	}

	/** The refresh item's progress bar stands in the action bar while the list is expanded. */
	private boolean refreshProgressShown() {
		// The search starts at the decor view because the action bar lies outside the content
		// view. isShown also requires every ancestor to be visible.
		View progress = activity.getWindow().getDecorView().findViewById(R.id.refresh);
		return progress instanceof ProgressBar && progress.isShown();
	}

	private int plays() {
		int plays = 0;
		for (Intent command : runner.audioCommands) {
			// Only commands whose action ends in .PLAY are counted, so START and other commands
			// leave the total unchanged.
			plays += command.getAction().endsWith(".PLAY") ? 1 : 0;
		}
		return plays;
	}

	private void allowWriteSettings(boolean allowed) {
		// Sets the WRITE_SETTINGS app-op for this uid and package to allowed or errored. This
		// decides whether the screen must first send the user to the system settings.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	private static void idle(Duration duration) {
		shadowOf(Looper.getMainLooper()).idleFor(duration);
	}

	@Test
	public void opensFromTheLauncherWithItsPlaylistAndUpGoesBack() throws Exception {
		launch(null);
		// Five rows: the screen's arrays give rows 0 to 2, and the m3u gives rows 3 and 4.
		assertEquals(5, list().getAdapter().getItemCount());
		assertEquals("Tone A", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
		assertEquals("Song two", ((TextView) row(4).findViewById(R.id.row_title)).getText().toString());
		// Five of the screens play their first track on a fresh launch; three leave that off.
		assertEquals(audio.isPlaying() ? "Tone A" : activity.getString(R.string.no_track), text(R.id.track_title));
		// The fresh expansion is saved as <screen>_playlist.json in the files directory.
		assertTrue(new File(app.getFilesDir(), screen + "_playlist.json").exists());
		option(R.id.goto_current_track);
		assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		// Up is simulated with a RoboMenuItem carrying android.R.id.home, which must start
		// MainActivity.
		MenuItem home = new org.robolectric.fakes.RoboMenuItem(android.R.id.home);
		activity.onOptionsItemSelected(home);
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void tappingARowPlaysItWithANotification() throws Exception {
		launch(null);
		tapRow(1);
		assertTrue(audio.isPlaying());
		assertEquals(1, audio.getPlaylist().getCurrentIndex());
		assertEquals("Tone B", text(R.id.track_title));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
		// The 2000 ms media length formats as 0:02.
		assertEquals("0:02", text(R.id.time_total));
		Notification notification = shadowOf(audio).getLastForegroundNotification();
		// The foreground notification's content intent must lead back to this screen's activity
		// class.
		assertEquals(activity.getClass().getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void playPauseNextPreviousAndStop() throws Exception {
		launch(null);
		tapRow(0);
		click(R.id.pause);
		assertTrue(audio.isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertTrue(audio.isPlaying());
		click(R.id.next);
		assertEquals(1, audio.getPlaylist().getCurrentIndex());
		assertEquals("Tone B", text(R.id.track_title));
		click(R.id.prev);
		assertEquals(0, audio.getPlaylist().getCurrentIndex());
		option(R.id.stop);
		assertTrue(audio.isStopped());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void nextAndPreviousMoveTheLocalSelectionWhileAnotherListPlays() throws Exception {
		launch(null);
		// If the screen played on launch, row 0 is already the local selection; otherwise nothing
		// is selected (-1). Either way, two next clicks land on row selected + 2.
		int selected = audio.isPlaying() ? 0 : -1;
		Playlist other = new Playlist.PlaylistExpander("Audio000000/other", null).expand(new String[] {"tone_a.wav"},
				new String[] {"Other"}, new String[] {""}, new String[] {"asset"}).build();
		// With another playlist in the service, next moves only the screen's own selection and
		// leaves the service's list as it is.
		audio.setPlaylist(other);
		click(R.id.next);
		click(R.id.next);
		assertTrue(audio.getPlaylist() == other);
		assertTrue(row(selected + 2).isActivated());
	}

	@Test
	public void seekBarSeeksTheTrack() throws Exception {
		launch(null);
		tapRow(0);
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		assertEquals(2000, seekBar.getMax());
		// The listener is driven by hand: start tracking, a user change to 1500, then stop
		// tracking.
		shadowOf(seekBar).getOnSeekBarChangeListener().onStartTrackingTouch(seekBar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
		runner.run();
		// The window up to 1600 allows playback to have moved on after the seek.
		assertTrue(String.valueOf(audio.getPosition()), audio.getPosition() >= 1500 && audio.getPosition() < 1600);
	}

	@Test
	public void shuffleAndRepeatAreSavedAndHonoured() throws Exception {
		launch(null);
		click(R.id.indicator_shuffle);
		assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		// Both choices persist in the AudioActivity shared preferences, under PLAYLIST_MODE and
		// REPEAT_MODE.
		assertEquals("SHUFFLE", app.getSharedPreferences(PKG + "AudioActivity", 0).getString("PLAYLIST_MODE", null));
		option(R.id.shuffle_mode_off);
		assertEquals("SEQUENTIAL", app.getSharedPreferences(PKG + "AudioActivity", 0).getString("PLAYLIST_MODE", null));
		assertTrue(optionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
		click(R.id.indicator_repeat);
		assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		option(R.id.repeat_mode_all);
		assertEquals("ALL_TRACKS", app.getSharedPreferences(PKG + "AudioActivity", 0).getString("REPEAT_MODE", null));
		assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
		// Row 4 is the last track. Once its 2000 ms have passed, ALL_TRACKS wraps to index 0 and
		// keeps playing, while with repeat off the same end stops the service.
		tapRow(4);
		idle(Duration.ofMillis(2500));
		runner.run();
		assertTrue(audio.isPlaying());
		assertEquals(0, audio.getPlaylist().getCurrentIndex());
		option(R.id.repeat_mode_off);
		tapRow(4);
		idle(Duration.ofMillis(2500));
		runner.run();
		assertTrue(audio.isStopped());
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTitleAndDescription() throws Exception {
		launch(null);
		rowMenu(0, 6);
		Dialog dialog = trackInfoDialog();
		assertEquals("Tone A", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("A bundled tone", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
	}

	@Test
	public void trackInfoOfTheLiveStreamShowsItsStatistics() throws Exception {
		launch(null);
		rowMenu(2, 6);
		Dialog dialog = trackInfoDialog();
		String stats = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
		assertTrue(stats, stats.contains(activity.getString(R.string.metadata_current_listeners, 12, 9)));
		assertTrue(stats, stats.contains(activity.getString(R.string.metadata_bitrate, 128)));
	}

	@Test
	public void setsATrackAsNotificationSoundAfterThePermissionSteps() throws Exception {
		launch(null);
		// With WRITE_SETTINGS denied, the screen first asks for confirmation. button1 is the
		// dialog's positive button, which must lead to the MANAGE_WRITE_SETTINGS screen.
		allowWriteSettings(false);
		rowMenu(1, 2);
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		runner.run();
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		// Other intents started for a result may come first, so they are skipped until the
		// settings one appears.
		while (!"android.settings.action.MANAGE_WRITE_SETTINGS".equals(settings.getAction())) {
			settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		}
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
		allowWriteSettings(true);
		// The op is allowed before RESULT_OK is returned, so the screen carries on and asks for
		// external storage access.
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Request code 2 with grant result 0 (PERMISSION_GRANTED) completes the last step.
		activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
		runner.run();
		// After both steps a default notification sound must be set.
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void aLiveStreamIsNoRingtone() throws Exception {
		launch(null);
		allowWriteSettings(true);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Even with both permissions in place, the live stream at row 2 is refused as an alarm
		// sound with a toast, and no alarm is set.
		rowMenu(2, 3);
		assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void sharesARowAndTheCurrentTrack() throws Exception {
		launch(null);
		rowMenu(3, 4);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// Sharing a row sends the song's title and its full address on the test server. Sharing
		// the current track after Tone A, an asset, sends only the title.
		assertEquals(activity.getString(R.string.listening_to, "Song one http://example.com/" + screen + "/song1.mp3"),
				share.getStringExtra(Intent.EXTRA_TEXT));
		tapRow(0);
		option(R.id.share);
		share = shadowOf(activity).getNextStartedActivity();
		assertEquals(activity.getString(R.string.listening_to, "Tone A"), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshExpandsAgainAndASavedPlaylistLoadsNextTime() throws Exception {
		launch(null);
		tapRow(3);
		// The new m3u puts Song three ahead of Song one, so the count stays at 5 but the playing
		// Song one moves from row 3 to row 4.
		TestHttpServer.answer("/" + screen + "/playlist.m3u", "audio/x-mpegurl", "#EXTINF:60,Song three\nsong3.mp3\n#EXTINF:60,Song one\nsong1.mp3\n");
		shadowOf(activity).clickMenuItem(R.id.refresh);
		// The progress bar must show right after the click and be gone once runner.run() has let
		// the expansion finish.
		assertTrue(refreshProgressShown());
		runner.run();
		assertFalse(refreshProgressShown());
		assertEquals(5, list().getAdapter().getItemCount());
		// The track that plays is now one row further down, and the service's list follows it.
		assertEquals("Song one", audio.getPlaylist().getCurrentItem().title);
		controller.pause().stop().destroy();
		runner.run();
		// An empty m3u shows that the next launch takes the saved playlist: row 3 must still be
		// Song three from the refresh.
		TestHttpServer.answer("/" + screen + "/playlist.m3u", "audio/x-mpegurl", "");
		launch(null);
		assertEquals("Song three", ((TextView) row(3).findViewById(R.id.row_title)).getText().toString());
	}

	@Test
	public void theNotificationReopensTheScreenWithoutANewStartAndStateSurvivesRecreation() throws Exception {
		launch(null);
		tapRow(1);
		int plays = plays();
		// Reopening from the notification's saved intent must not send another PLAY; the screen
		// only shows what is already playing.
		Intent reopen = shadowOf(shadowOf(audio).getLastForegroundNotification().contentIntent).getSavedIntent();
		controller.pause().stop();
		Activity reopened = Robolectric.buildActivity(activity.getClass(), reopen).setup().get();
		runner.run();
		assertEquals(plays, plays());
		assertEquals("Tone B", ((TextView) reopened.findViewById(R.id.track_title)).getText().toString());

		// With the info dialog open, the saved state is used for a new launch. That launch must
		// show the dialog again for Tone A and keep Tone B as the track title.
		rowMenu(0, 6);
		trackInfoDialog();
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		controller.pause().stop().destroy();
		// With state present, launch skips the no_track check and restores the state before
		// postCreate.
		launch(state);
		Dialog dialog = trackInfoDialog();
		assertEquals("Tone A", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Tone B", text(R.id.track_title));
	}
}
