/*
 * Unit tests of Playlist and its nested PlaylistExpander and PlaylistLoader, run under Robolectric
 * with the local test HTTP server started before each test. They cover expanding a screen's
 * resource arrays, including a remote m3u, into tracks. They also cover skipping entries that
 * fail, cancelling, and saving and reloading JSON. Finally they check how advance, previous and
 * shuffle move the current index at the ends of the list.
 */
package com.quarero.Tembang.Lawas.Malaysia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private Context context;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		TestHttpServer.start();
	}

	/**
	 * Builds a playlist of size asset tracks tone0.wav, tone1.wav and so on. The file names double
	 * as titles and descriptions; the expander name and title are fixed.
	 */
	private static Playlist playlistOf(int size) {
		String[] files = new String[size];
		String[] types = new String[size];
		for (int i = 0; i < size; i++) {
			files[i] = "tone" + i + ".wav";
			types[i] = "asset";
		}
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio496638/test", "Test");
		return expander.expand(files, files, files, types).build();
	}

	@Test
	public void screenArraysAreExpandableAndExpandIntoTracks() {
		assertTrue(Playlist.isExpandable(context, R.array.Audio496638_track_types, R.array.Audio496638_track_files));
		TestHttpServer.answer("/Audio496638/playlist.m3u", "audio/x-mpegurl",
				"#EXTM3U\n#EXTINF:120,First song\nhttp://example.com/a.mp3\n#EXTINF:90,Second song\nb.mp3\n");
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio496638/playlist_931864_245788_496638", null);
		Playlist playlist = expander.expand(context.getResources().getStringArray(R.array.Audio496638_track_files),
				context.getResources().getStringArray(R.array.Audio496638_track_titles),
				context.getResources().getStringArray(R.array.Audio496638_track_descriptions),
				context.getResources().getStringArray(R.array.Audio496638_track_types)).build();
		// Five tracks: index 2 is expected to be a live stream, and the two m3u songs sit at
		// indexes 3 and 4.
		assertEquals(5, playlist.size());
		assertTrue(playlist.getItem(0).isAsset());
		assertTrue(playlist.getItem(2).type.isLiveStream());
		assertEquals("First song", playlist.getItem(3).title);
		assertEquals("http://example.com/Audio496638/b.mp3", playlist.getItem(4).uri);
		assertTrue(playlist.getItem(4).isCacheable());
		// Although null was passed as the second constructor argument, the owner comes out as the
		// package plus Audio496638, the part of the name before the slash.
		assertEquals("com.quarero.Tembang.Lawas.Malaysia.Audio496638", playlist.ownerClassName);
	}

	@Test
	public void anEntryThatCannotBeExpandedIsSkipped() {
		// No answer is registered for missing.m3u, so that entry's expansion fails and only
		// tone.wav is kept.
		Playlist playlist = new Playlist.PlaylistExpander("Audio496638/p", null).expand(
				new String[] {"http://example.com/missing.m3u", "tone.wav"},
				new String[] {"Gone", "Tone"}, new String[] {"", ""},
				new String[] {"playlist", "asset"}).build();
		assertEquals(1, playlist.size());
		assertEquals("tone.wav", playlist.getItem(0).uri);
	}

	@Test
	public void aCancelledExpansionBuildsNothing() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio496638/p", null);
		// A new expander is pending. Cancelling before expand still lets expand return, but build
		// then yields null instead of a playlist.
		assertTrue(expander.isPending());
		expander.cancel();
		expander.expand(new String[] {"tone.wav"}, new String[] {"T"}, new String[] {""}, new String[] {"asset"});
		assertTrue(expander.isCancelled());
		assertNull(expander.build());
	}

	@Test
	public void savedPlaylistLoadsTheSame() throws Exception {
		Playlist playlist = playlistOf(4);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.setCurrentIndex(2);
		// Shuffled with the current index at 2. The reload must keep the same tracks, the shuffled
		// order, the index and the repeat mode.
		playlist.shuffle();
		long before = System.currentTimeMillis();
		new Playlist.PlaylistLoader(playlist).save(context, "test_playlist.json");
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "test_playlist.json");
		assertFalse(loader.hasFailed());
		// The loader's timestamp is set when saving, so it cannot be earlier than before.
		assertTrue(loader.timestamp >= before);
		Playlist loaded = loader.getPlaylist(context);
		assertTrue(loaded.isSamePlaylist(playlist));
		assertTrue(loaded.hasSameOrder(playlist));
		assertEquals(2, loaded.getCurrentIndex());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals(playlist.ownerClassName, loaded.ownerClassName);
	}

	@Test
	public void loadingReportsAMissingOrUnreadableFile() throws Exception {
		try {
			// A missing file throws FileNotFoundException. A file that exists but is not JSON
			// loads without throwing and only sets hasFailed.
			new Playlist.PlaylistLoader().load(context, "no_such_playlist.json");
			fail();
		} catch (FileNotFoundException expected) {
		}
		context.openFileOutput("broken.json", 0).write("not json".getBytes());
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "broken.json");
		assertTrue(loader.hasFailed());
	}

	@Test
	public void advanceAndPreviousAtTheEnds() {
		Playlist playlist = playlistOf(3);
		playlist.setCurrentIndex(2);
		// At the last of three tracks with repeat off, TRACK_ENDED returns false and stays at 2.
		// MANUAL wraps to 0, and previous from 0 wraps back to 2.
		assertFalse(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(2, playlist.getCurrentIndex());
		assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		playlist.previous();
		assertEquals(2, playlist.getCurrentIndex());
		// ONE_TRACK makes TRACK_ENDED replay index 2, while ALL_TRACKS wraps it to 0.
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(2, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void shuffleVisitsEveryTrackOnceFromTheCurrentOne() {
		Playlist playlist = playlistOf(6);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.setCurrentIndex(3);
		playlist.shuffle();
		Set<Integer> seen = new HashSet<Integer>();
		seen.add(playlist.getCurrentIndex());
		// advance returns false once the shuffled order is used up. Each step must reach an index
		// not yet seen, so all six tracks are visited once, starting from 3.
		while (playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
			assertTrue(seen.add(playlist.getCurrentIndex()));
		}
		assertEquals(6, seen.size());
		int last = playlist.getCurrentIndex();
		// previous followed by a MANUAL advance must return to the last track of the shuffled
		// order, so both directions follow the same order.
		playlist.previous();
		playlist.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(last, playlist.getCurrentIndex());
	}
}
