/*
 * Tests that the remote, file and asset track-info tasks deliver parsed results to their
 * callbacks, and that SetRingtoneService reports its outcome by local broadcast. Callbacks append
 * what they receive to results, and awaitResults polls the main looper until the expected count
 * arrives. Remote tasks fetch from TestHttpServer, which setUp restarts with no answers; tag tasks
 * read metadata registered in Robolectric's media retriever shadow. The ringtone helper runs the
 * service directly and returns the short name of the broadcast it recorded.
 */
package com.quarero.Tembang.Lawas.Malaysia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** The track-info tasks and SetRingtoneService. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * Shared by every callback in a test in delivery order, so the indices asserted depend on the
	 * order tasks were awaited.
	 */
	private final List<Object> results = new ArrayList<Object>();
	private Context context;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		LocalBroadcasts.reset();
		// Clears earlier answers, so every path answers 404 until a test registers one.
		TestHttpServer.start();
	}

	private void awaitResults(int count) throws InterruptedException {
		// Sleeping lets the task's background thread work; idling delivers callbacks posted to the
		// main looper. After 500 rounds the assert reports the shortfall, and it also fails if
		// more than count arrived.
		for (int round = 0; round < 500 && results.size() < count; round++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(count, results.size());
	}

	private RemoteTrackInfoTask.ExpansionCallback remoteCallback() {
		return new RemoteTrackInfoTask.ExpansionCallback() {
			@Override
			public void onTrackInfo(StreamInfo trackInfo) {
				results.add(trackInfo);
			}

			@Override
			public void onError(String html, int errorCode) {
				results.add(html + " " + errorCode);
			}
		};
	}

	@Test
	public void remoteTaskReadsTheStreamStatistics() throws Exception {
		// The numbers map in order: 12 current, 1 online, 40 peak, 100 max, 9 unique, 128 bitrate;
		// everything after the sixth comma, commas included, is the song title.
		TestHttpServer.answer("/7.html", "text/html",
				"<html><body>12,1,40,100,9,128,Singer - A song, with a comma</body></html>");
		new RemoteTrackInfoTask(remoteCallback()).execute("http://example.com:8000/");
		awaitResults(1);
		StreamInfo info = (StreamInfo) results.get(0);
		assertEquals(12, info.currentListeners);
		assertEquals(1, info.online);
		assertEquals(40, info.peakListeners);
		assertEquals(100, info.maxListeners);
		assertEquals(9, info.uniqueListeners);
		assertEquals(128, info.bitrate);
		assertEquals("Singer - A song, with a comma", info.getSongTitle());
	}

	@Test
	public void remoteTaskReportsAStreamWithoutStatistics() throws Exception {
		// Nothing is answered, so the request gets 404; the callback receives the URL with -1,
		// then a null track info, giving two results.
		new RemoteTrackInfoTask(remoteCallback()).execute(new String[] {"http://example.com:8000/"});
		awaitResults(2);
		assertEquals("http://example.com:8000/ -1", results.get(0));
		assertNull(results.get(1));
		// A page without the number list gives error code -3; the count of four means a second
		// result follows it too.
		TestHttpServer.answer("/7.html", "text/html", "<html>Server status</html>");
		new RemoteTrackInfoTask(remoteCallback()).execute("http://example.com:8000/");
		awaitResults(4);
		assertEquals("http://example.com:8000/ -3", results.get(2));
	}

	@Test
	public void fileAndAssetTasksReadTheTags() throws Exception {
		// The shadow retriever keys metadata by data-source string; mapping any descriptor to
		// asset@offset lets the asset's descriptor match the key built below.
		DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
			@Override
			public String toString(FileDescriptor fd, long offset) {
				return "asset@" + offset;
			}
		});
		AssetFileDescriptor afd = context.getAssets().openFd("audio/tone_a.wav");
		// The same string the transform yields for this descriptor, so metadata added here is
		// found when the task reads the asset.
		DataSource asset = DataSource.toDataSource("asset@" + afd.getStartOffset());
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1960");
		DataSource file = DataSource.toDataSource("/sdcard/song.mp3");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		MetadataCallback callback = new MetadataCallback() {
			@Override
			public void onMetadata(TrackInfo trackInfo) {
				results.add(trackInfo);
			}
		};
		new AssetTrackInfoTask(callback).execute(new AssetFileDescriptor[] {afd});
		awaitResults(1);
		// Awaiting between tasks fixes the order: asset tags at index 0, file tags at index 1.
		new FileTrackInfoTask(callback).execute("/sdcard/song.mp3");
		awaitResults(2);
		TrackInfo tags = (TrackInfo) results.get(0);
		assertEquals("Tone", tags.title);
		assertEquals("1960", tags.year);
		// Only keys registered for a source come back; the rest are null.
		assertNull(tags.artist);
		tags = (TrackInfo) results.get(1);
		assertEquals("Singer", tags.artist);
		assertEquals("Album", tags.album);
	}

	private String setRingtone(AudioItem item) {
		// Recorded before the service runs so either outcome broadcast is captured; a new list per
		// call keeps a second call's outcome separate.
		List<Intent> done = LocalBroadcasts.record(context, "com.quarero.Tembang.Lawas.Malaysia.SetRingtoneService.RINGTONE_SET",
				"com.quarero.Tembang.Lawas.Malaysia.SetRingtoneService.ERROR");
		Intent intent = new Intent(context, SetRingtoneService.class)
				.putExtra("com.quarero.Tembang.Lawas.Malaysia.SetRingtoneService.AUDIO_ITEM", item)
				.putExtra("com.quarero.Tembang.Lawas.Malaysia.SetRingtoneService.AUDIO_FOLDER", "audio")
				.putExtra("com.quarero.Tembang.Lawas.Malaysia.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
		// onHandleIntent runs synchronously here; idling afterwards delivers the broadcasts it
		// sent.
		Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
		// The last broadcast of this call is its outcome, compared by short name such as
		// RINGTONE_SET.
		return LocalBroadcasts.name(done.get(done.size() - 1));
	}

	@Test
	public void setRingtoneMakesAnAssetTheDefaultNotificationSound() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertEquals("RINGTONE_SET", setRingtone(new AudioItem("tone_b.wav", "Tone B", "", AudioItem.Type.ASSET)));
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
		assertNotNull(sound);
		InputStream in = context.getContentResolver().openInputStream(sound);
		// The buffer is larger than the expected 16044 bytes, so the loop ends at end of stream
		// (-1) rather than at a full buffer, where a zero-length read would return 0.
		byte[] copied = new byte[20000];
		int length = 0;
		// The first read fills from offset 0; each later one appends after the length bytes
		// already read.
		for (int n = in.read(copied); n > 0; n = in.read(copied, length, copied.length - length)) {
			length += n;
		}
		in.close();
		assertEquals(16044, length);
		// An asset name absent from the audio folder makes the service broadcast ERROR.
		assertEquals("ERROR", setRingtone(new AudioItem("missing.wav", "Missing", "", AudioItem.Type.ASSET)));
	}
}
