/*
 * Keeps a screen's tracks with a current position, a shuffled playing order and repeat rules, and
 * moves through them on next, previous and track end. Methods that touch currentIndex or order are
 * synchronized on the playlist, and PlaylistLoader.save locks the same object. PlaylistExpander
 * fills the items from string arrays, downloading and parsing m3u lists on the calling thread, and
 * another thread can cancel it. PlaylistLoader writes every field to JSON and restores it,
 * including the order and current index.
 */
package com.quarero.Tembang.Lawas.Malaysia;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen with the current track, the shuffle order and the repeat mode.
 * PlaylistExpander builds one from a screen's four string arrays, expanding remote playlists;
 * PlaylistLoader saves it to and reads it from a JSON file in the app's files folder.
 */
public class Playlist {
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ExpansionMode { AUTOMATIC }

	/** Why the playlist moves on: the user asked for the next track, or the current one ended. */
	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	/** Assets of the bundled tracks live in this folder of the app's assets. */
	static final String ASSET_FOLDER = "audio";
	/** The track-types entry of a remote m3u playlist, which is expanded into its tracks. */
	static final String PLAYLIST_TYPE = "playlist";

	private static final Random random = new Random();

	String id;
	String title;
	String folder = ASSET_FOLDER;
	/** The screen that shows this playlist, which the playback notification reopens. */
	String ownerClassName;
	String description;
	String genre;
	String author;
	String artwork;
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	/**
	 * The list passed in is kept, not copied; build() hands in a fresh copy so the expander's list
	 * cannot change it.
	 */
	private final List<AudioItem> items;
	/** Positions of the items in playing order. */
	private int[] order;
	/**
	 * -1 means no current track; setCurrentIndex turns any out-of-range index into -1.
	 */
	private int currentIndex = -1;

	Playlist(String id, String title, List<AudioItem> items) {
		this.id = id;
		this.title = title;
		this.items = items;
		// Starts as the identity order, 0, 1, 2 and so on, matching the list itself until shuffle
		// runs.
		this.order = new int[items.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
	}

	/** Whether a screen's arrays name a remote playlist, so that its manager has to expand them. */
	static boolean isExpandable(Context c, int trackTypesResId, int trackFilesResId) {
		for (String type : c.getResources().getStringArray(trackTypesResId)) {
			if (PLAYLIST_TYPE.equalsIgnoreCase(type)) {
				return true;
			}
		}
		return false;
	}

	/** Called by the screens before they compare their playlist with the service's; nothing to prepare. */
	static void prepare() {
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public synchronized int getCurrentIndex() {
		return currentIndex;
	}

	public synchronized void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public synchronized AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public synchronized boolean isCurrentIndex(int index) {
		// The -1 test keeps an unset current track from matching index -1.
		return index != -1 && index == currentIndex;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// Matches by isSameTrack, so the first equal track wins when a track appears twice.
			if (items.get(i).isSameTrack(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	public String uriAt(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/** The same playlist, maybe another copy of it. */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/** This very playlist object. */
	public boolean isEqualTo(Object other) {
		return other == this;
	}

	/** The other plays the same tracks in the same order. */
	public synchronized boolean hasSameOrder(Playlist other) {
		if (other == null || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < order.length; i++) {
			// Compares the stored order arrays item by item with isSameTrack, whatever either
			// playlist's shuffle mode is.
			if (!items.get(order[i]).isSameTrack(other.items.get(other.order[i]))) {
				return false;
			}
		}
		return true;
	}

	/** A new playing order; the current track comes first, so that playback goes on from it. */
	public synchronized void shuffle() {
		List<Integer> positions = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			// The current track is left out here and put back at the front. With 4 items and
			// current 2, the result is 2 followed by 0, 1 and 3 in random order.
			if (i != currentIndex) {
				positions.add(i);
			}
		}
		Collections.shuffle(positions, random);
		// With no current track every position is shuffled and none is pinned.
		if (currentIndex != -1) {
			positions.add(0, currentIndex);
		}
		for (int i = 0; i < order.length; i++) {
			order[i] = positions.get(i);
		}
	}

	/** Item positions in playing order: the shuffle order, or the list's own. */
	private int[] sequence() {
		// The array returned in SHUFFLE mode is the live order, not a copy; its callers read it
		// while holding the lock.
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			return order;
		}
		// Sequential mode rebuilds the identity order on each call, leaving the stored shuffle
		// order for a later switch back.
		int[] sequence = new int[items.size()];
		for (int i = 0; i < sequence.length; i++) {
			sequence[i] = i;
		}
		return sequence;
	}

	private static int positionOf(int[] sequence, int index) {
		for (int i = 0; i < sequence.length; i++) {
			if (sequence[i] == index) {
				return i;
			}
		}
		return -1;
	}

	/** Moves to the previous track in playing order, from the first to the last. */
	public synchronized void previous() {
		int[] sequence = sequence();
		if (sequence.length == 0) {
			return;
		}
		// An unset current track gives position -1 and moves to the last track; otherwise one step
		// back wraps from the first to the last. With sequence 2, 0, 1 and current 0, position 1
		// gives track 2.
		int position = positionOf(sequence, currentIndex);
		currentIndex = sequence[position > 0 ? position - 1 : sequence.length - 1];
	}

	/**
	 * Moves to the next track in playing order. A track that ended is played again under repeat
	 * one; after the last track the playlist starts over under repeat all or when the user asked.
	 * Returns false when a track ended and there is nothing more to play.
	 */
	public synchronized boolean advance(AdvanceReason reason) {
		int[] sequence = sequence();
		if (sequence.length == 0) {
			return false;
		}
		// Repeat one keeps the same index and returns true so the caller plays it again; a manual
		// next still moves on.
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
			return true;
		}
		// From no current track, -1 plus 1 gives 0, the first track in playing order. With 3
		// tracks in list order and current 2, position becomes 3, the end.
		int position = positionOf(sequence, currentIndex) + 1;
		if (position == sequence.length) {
			// At the end, a track that ended stops playback unless repeat all is on, leaving
			// currentIndex where it was; a manual next wraps to the first track.
			if (reason == AdvanceReason.TRACK_ENDED && repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = 0;
		}
		currentIndex = sequence[position];
		return true;
	}

	/** Builds a playlist: from a screen's arrays at once, or by expanding them in a playlist manager. */
	public static class PlaylistExpander {
		private enum State { PENDING, RUNNING, DONE, CANCELLED }

		String name;
		ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		String ownerClassName;
		String description;
		String genre;
		String author;
		String artwork;

		private final String title;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * Both are volatile because cancel() runs on another thread while expand() reads the state
		 * and fetchPlaylist holds the connection.
		 */
		private volatile State state = State.PENDING;
		private volatile HttpURLConnection connection;

		/**
		 * The context is not used; this expander has no name or title, so its playlist gets a null
		 * id.
		 */
		public PlaylistExpander(Context context) {
			this.title = null;
		}

		/** Expands again the playlist with this id; the id names its screen, which the result keeps as owner. */
		public PlaylistExpander(String id, String title) {
			this.name = id;
			this.title = title;
			// An id like Screen/list gives the package name plus .Screen. An id with no slash, or
			// one starting with a slash, leaves the owner unset.
			if (id != null && id.indexOf('/') > 0) {
				this.ownerClassName = Playlist.class.getPackage().getName() + "." + id.substring(0, id.indexOf('/'));
			}
		}

		/** Adds the tracks of the four string arrays as they are. */
		public PlaylistExpander withResources(Context c, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
			return expand(c.getResources().getStringArray(filesResId), c.getResources().getStringArray(titlesResId),
					c.getResources().getStringArray(descriptionsResId), c.getResources().getStringArray(trackTypesResId));
		}

		/**
		 * Adds the tracks of the arrays; an entry of type "playlist" is fetched and replaced by the
		 * remote files that it lists. An entry that cannot be expanded is skipped.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// Only a fresh expander starts running, so once it is DONE or CANCELLED another call
			// adds nothing and returns at once.
			if (state == State.PENDING) {
				state = State.RUNNING;
			}
			// trackTypes must be at least as long as files. titles and descriptions may be
			// shorter, in which case the file string is used as the title and the description is
			// empty.
			for (int i = 0; i < files.length && state == State.RUNNING; i++) {
				String description = i < descriptions.length ? descriptions[i] : "";
				if (PLAYLIST_TYPE.equalsIgnoreCase(trackTypes[i])) {
					try {
						items.addAll(fetchPlaylist(files[i], description));
					} catch (IOException e) {
						// Skipped: the rest of the list still shows.
					}
				} else {
					AudioItem.Type type = AudioItem.Type.fromToken(trackTypes[i]);
					// A type token that fromToken does not know yields null, and the entry is left
					// out.
					if (type != null) {
						items.add(new AudioItem(files[i], i < titles.length ? titles[i] : files[i], description, type));
					}
				}
			}
			// A cancel during the loop leaves the state CANCELLED, which makes build() return
			// null.
			if (state == State.RUNNING) {
				state = State.DONE;
			}
			return this;
		}

		private List<AudioItem> fetchPlaylist(String address, String description) throws IOException {
			URL url = new URL(address);
			HttpURLConnection conn = FileDownloader.open(url);
			// Kept in the field so cancel() can disconnect it from another thread, which makes the
			// blocked read fail and the entry be skipped.
			connection = conn;
			List<AudioItem> tracks = new ArrayList<AudioItem>();
			try {
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + conn.getResponseCode() + " for " + address);
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
				String pendingTitle = null;
				// The state test stops reading lines as soon as the expansion is cancelled.
				for (String line = reader.readLine(); line != null && state == State.RUNNING; line = reader.readLine()) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						// A line like #EXTINF:215,Some Title names the next file, and the text
						// after the first comma becomes its title.
						pendingTitle = line.indexOf(',') >= 0 ? line.substring(line.indexOf(',') + 1).trim() : null;
					} else if (line.length() > 0 && !line.startsWith("#")) {
						// Relative lines resolve against the playlist's URL, so a line a.mp3 in a
						// list at /list/p.m3u gives /list/a.mp3 on the same host. A malformed line
						// throws, and the whole entry is skipped.
						tracks.add(new AudioItem(new URL(url, line).toString(), pendingTitle, description, AudioItem.Type.URL));
						pendingTitle = null;
					}
				}
			} finally {
				// Cleared before disconnecting, so a later cancel() does not touch a closed
				// connection.
				connection = null;
				conn.disconnect();
			}
			for (AudioItem track : tracks) {
				// A file with no #EXTINF title is named after the last segment of its URL path, so
				// /music/song.mp3 shows as song.mp3.
				if (track.title == null) {
					String path = new URL(track.uri).getPath();
					track.title = path.substring(path.lastIndexOf('/') + 1);
				}
			}
			return tracks;
		}

		/** The playlist built so far, or null when the expansion was cancelled. */
		public Playlist build() {
			if (state == State.CANCELLED) {
				return null;
			}
			// The items are copied, so later expand calls do not change a playlist already handed
			// out.
			Playlist playlist = new Playlist(name, title, new ArrayList<AudioItem>(items));
			playlist.ownerClassName = ownerClassName;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.description = description;
			playlist.genre = genre;
			playlist.author = author;
			playlist.artwork = artwork;
			// Shuffled with no current track, so the whole order is random.
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}

		public void cancel() {
			state = State.CANCELLED;
			// Read into a local once, since fetchPlaylist may clear the field in between.
			HttpURLConnection conn = connection;
			if (conn != null) {
				conn.disconnect();
			}
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}
	}

	/** Saves a playlist to a JSON file in the app's files folder, or reads one back. */
	public static class PlaylistLoader {
		public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		volatile LoadState state = LoadState.PENDING;
		/** When the loaded file was saved, in milliseconds. */
		long timestamp;

		private final Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
			this(null);
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Reads the file; a missing one throws FileNotFoundException, an unreadable one leaves hasFailed(). */
		public void load(Context c, String filename) throws IOException {
			// A cancelled loader never loads; any other state is replaced by RUNNING.
			if (state == LoadState.CANCELLED) {
				return;
			}
			state = LoadState.RUNNING;
			InputStream in = c.openFileInput(filename);
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				// Cancellation is checked between 8192-byte reads, so a cancelled load stops early
				// and keeps no JSON.
				for (int n = in.read(buffer); n != -1 && state != LoadState.CANCELLED; n = in.read(buffer)) {
					bytes.write(buffer, 0, n);
				}
				if (state == LoadState.CANCELLED) {
					return;
				}
				json = new JSONObject(bytes.toString("UTF-8"));
				// A file without a timestamp also counts as unreadable and leaves the state
				// FAILED.
				timestamp = json.getLong("timestamp");
				state = LoadState.DONE;
			} catch (JSONException e) {
				state = LoadState.FAILED;
			} finally {
				// The stream is closed on every path, including a cancel and an IOException from
				// read, which still propagates.
				in.close();
			}
		}

		public Playlist getPlaylist(Context c) throws IOException {
			// Works only after a successful load has kept the parsed JSON; the context is not
			// used.
			if (json == null) {
				throw new IOException("No playlist file was loaded");
			}
			try {
				JSONArray array = json.getJSONArray("items");
				List<AudioItem> items = new ArrayList<AudioItem>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject o = array.getJSONObject(i);
					// A type name that is not an AudioItem.Type throws IllegalArgumentException,
					// which the catch below turns into an IOException.
					AudioItem item = new AudioItem(o.getString("uri"), o.optString("title", null),
							o.optString("description", null), AudioItem.Type.valueOf(o.getString("type")));
					item.artist = o.optString("artist", null);
					item.album = o.optString("album", null);
					item.year = o.optString("year", null);
					items.add(item);
				}
				Playlist p = new Playlist(json.getString("id"), json.optString("title", null), items);
				// Fields saved as null are absent from the file, since JSONObject.put with null
				// removes the key. optString's defaults bring them back as null, or as the asset
				// folder here.
				p.folder = json.optString("folder", ASSET_FOLDER);
				p.ownerClassName = json.optString("ownerClassName", null);
				p.description = json.optString("description", null);
				p.genre = json.optString("genre", null);
				p.author = json.optString("author", null);
				p.artwork = json.optString("artwork", null);
				p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				JSONArray order = json.getJSONArray("order");
				// Copies at most as many positions as there are items; positions the file lacks
				// keep the identity order.
				for (int i = 0; i < order.length() && i < p.order.length; i++) {
					p.order[i] = order.getInt(i);
				}
				// setCurrentIndex turns a stored index that no longer fits, such as one past the
				// end, into -1.
				p.setCurrentIndex(json.getInt("currentIndex"));
				return p;
			} catch (JSONException | IllegalArgumentException e) {
				throw new IOException("Unreadable playlist file", e);
			}
		}

		public void save(Context c, String filename) throws IOException {
			state = LoadState.RUNNING;
			try {
				JSONObject o = new JSONObject();
				// Locks the same monitor as the synchronized methods, so the snapshot does not mix
				// a half-done shuffle or advance.
				synchronized (playlist) {
					o.put("timestamp", System.currentTimeMillis());
					o.put("id", playlist.id);
					o.put("title", playlist.title);
					o.put("folder", playlist.folder);
					o.put("ownerClassName", playlist.ownerClassName);
					o.put("description", playlist.description);
					o.put("genre", playlist.genre);
					o.put("author", playlist.author);
					o.put("artwork", playlist.artwork);
					o.put("shuffleMode", playlist.shuffleMode.name());
					o.put("repeatMode", playlist.repeatMode.name());
					o.put("currentIndex", playlist.currentIndex);
					JSONArray order = new JSONArray();
					for (int position : playlist.order) {
						order.put(position);
					}
					o.put("order", order);
					JSONArray items = new JSONArray();
					for (AudioItem item : playlist.items) {
						items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
								.put("description", item.description).put("artist", item.artist)
								.put("album", item.album).put("year", item.year).put("type", item.type.name()));
					}
					o.put("items", items);
				}
				// The JSON is complete before the file is opened, so a JSONException leaves any
				// earlier file untouched; MODE_PRIVATE replaces its contents.
				OutputStream out = c.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(o.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				state = LoadState.DONE;
			} catch (JSONException e) {
				state = LoadState.FAILED;
				throw new IOException("Playlist could not be written", e);
			}
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoadState.FAILED;
		}

		public boolean isPending() {
			return state == LoadState.PENDING;
		}

		public boolean isRunning() {
			return state == LoadState.RUNNING;
		}
	}
}
