/*
 * Keys are track uris, each mapped to a CacheItem with a state, progress, file name, full path and
 * downloaded flag. Every write goes through entry(), which creates a missing record and then
 * evicts, so a write can delete another record's file. Reads of unknown keys never create records;
 * they return defaults instead. Records round-trip through one JSON object keyed by uri, and
 * mergeFrom combines two maps.
 */
package com.quarero.Tembang.Lawas.Malaysia;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache records of the tracks, by uri, with the least recently used record dropped (and its
 * file deleted) past maxItems. The screens' background tasks use it too, so every method locks it.
 */
public class AudioCacheMap {
	/** Told when the map has tried to delete a cached file. */
	public interface CacheMapListener {
		void onFileDeleted(String key, String path, boolean deleted);
	}

	/**
	 * Has maxItems 0, so any record added is evicted at once and no record ever stays in it.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Called from setStatus while the map's lock is held, on the caller's thread.
	 */
	public AudioCacheApi.StatusListener statusListener;
	public CacheMapListener cacheMapListener;

	private final int maxItems;
	/**
	 * The true flag selects access order: each get or put moves a key to the end, so iteration
	 * starts at the least recently used record, which evict relies on.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

	public AudioCacheMap(int maxItems, CacheMapListener listener) {
		this.maxItems = maxItems;
		this.cacheMapListener = listener;
	}

	public synchronized boolean contains(String key) {
		// A null key counts as absent. Unlike get, containsKey does not count as a use for the
		// access order.
		return key != null && items.containsKey(key);
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = key != null ? items.get(key) : null;
		// Unknown and null keys get CacheItem.empty() instead of null, and no record is created.
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * The caller must hold the lock. An existing record is returned, and this counts as a use.
	 * Otherwise a new one is added and eviction runs. With maxItems of 1 or more, the new record
	 * is the last in order and survives.
	 */
	private CacheItem entry(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
			evict();
		}
		return item;
	}

	private void evict() {
		Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
		// Example with maxItems 2 and keys a then b in use order: adding c gives size 3, so a is
		// removed and the loop stops at size 2.
		while (items.size() > maxItems && eldest.hasNext()) {
			Map.Entry<String, CacheItem> entry = eldest.next();
			eldest.remove();
			String path = entry.getValue().fullPath;
			if (entry.getValue().downloaded && path.length() > 0) {
				// The listener hears of both outcomes. After a failed delete the file stays on
				// disk, though its record is already gone.
				boolean deleted = new File(path).delete();
				if (cacheMapListener != null) {
					cacheMapListener.onFileDeleted(entry.getKey(), path, deleted);
				}
			}
		}
	}

	public synchronized boolean isCached(String key) {
		// contains guards the second lookup. The lock is reentrant and already held, so no other
		// thread can evict the record between the two calls.
		return contains(key) && items.get(key).downloaded;
	}

	public synchronized void setCached(String key, boolean cached) {
		// Creates the record when it is missing, which may evict the least recently used one.
		entry(key).downloaded = cached;
	}

	public synchronized CacheItem.CacheState getStatus(String key) {
		// An unknown key reads as NONE, and no record is made.
		return contains(key) ? items.get(key).state : CacheItem.CacheState.NONE;
	}

	public synchronized void setStatus(String key, CacheItem.CacheState state) {
		entry(key).state = state;
		if (statusListener != null) {
			statusListener.onStatusChanged(key, state);
		}
	}

	public synchronized void setProgress(String key, int progress) {
		entry(key).progress = progress;
	}

	/**
	 * Progress is stored before the state, so a listener told of the state on this thread already
	 * sees the new progress.
	 */
	public synchronized void setProgress(String key, int progress, CacheItem.CacheState state) {
		setProgress(key, progress);
		setStatus(key, state);
	}

	/**
	 * The full path of a record's file, or "" when there is none. A bare file name that is no key
	 * (the screens pass CacheItem.fileName) is taken as a file in the cache folder.
	 */
	public synchronized String getPath(String key) {
		if (contains(key)) {
			return items.get(key).fullPath;
		}
		// Example: key "a.mp3" with no record gives the cache folder path plus "/a.mp3", while an
		// unknown key containing a slash gives "".
		if (key != null && key.length() > 0 && key.indexOf('/') < 0) {
			return new File(getDirectory(), key).getPath();
		}
		return "";
	}

	public synchronized void setPath(String key, String path) {
		CacheItem item = entry(key);
		item.fullPath = path;
		// Both fields are set together; the name is the path as stripDirectory returns it.
		item.fileName = AudioCacheService.stripDirectory(path);
	}

	/** A new file path in the cache folder for the track at this uri. */
	public synchronized String createPath(String key) {
		String name = fileNameOf(key);
		// The key must not be null. The hash prefix keeps uris that end in the same file name
		// apart unless their hashCodes collide.
		String prefix = Integer.toHexString(key.hashCode());
		return new File(getDirectory(), prefix + "_" + name).getPath();
	}

	/** A file name for the track at this uri: its last path segment, with only safe characters. */
	static String fileNameOf(String uri) {
		// The query or fragment is cut first, then the directory is stripped, and any character
		// other than a letter, digit, dot, underscore or hyphen becomes '_'. Example: in "a b?x=1"
		// the "?x=1" is removed, and the space in what remains becomes '_'.
		return AudioCacheService.stripDirectory(uri.replaceAll("[?#].*$", "")).replaceAll("[^A-Za-z0-9._-]", "_");
	}

	/**
	 * Not synchronized, since it reads no map state.
	 */
	public String getDirectory() {
		return StorageHelper.getCacheDirectory().getPath();
	}

	public synchronized String getFileName(String key) {
		return contains(key) ? items.get(key).fileName : "";
	}

	/** Copies the other map's records into this one; a record of a downloaded file wins. */
	public void mergeFrom(AudioCacheMap other) {
		// The other map is copied under its own lock, and that lock is released before this one is
		// taken. The two locks are never held together, so merges in opposite directions cannot
		// deadlock.
		Map<String, CacheItem> copy;
		synchronized (other) {
			copy = new LinkedHashMap<String, CacheItem>(other.items);
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
				CacheItem mine = items.get(entry.getKey());
				// A local downloaded record is replaced only by a downloaded one; any other local
				// record is overwritten. Records taken over are the same CacheItem objects as in
				// the other map.
				if (mine == null || !mine.downloaded || entry.getValue().downloaded) {
					items.put(entry.getKey(), entry.getValue());
				}
			}
			// Records are put without eviction per record, so the map can exceed maxItems until
			// this single pass.
			evict();
		}
	}

	/** Writes the records as JSON. */
	public synchronized void writeTo(OutputStream out) throws IOException {
		try {
			JSONObject json = new JSONObject();
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				// Each record becomes a nested object with five fields. The state is written by
				// its enum name, which readFrom parses back with valueOf.
				json.put(entry.getKey(), new JSONObject().put("state", item.state.name()).put("fileName", item.fileName)
						.put("path", item.fullPath).put("downloaded", item.downloaded).put("progress", item.progress));
			}
			// The whole text goes out as UTF-8 in one write. The stream is left open for the
			// caller to close.
			out.write(json.toString().getBytes("UTF-8"));
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/** Adds the records that writeTo wrote. */
	public synchronized void readFrom(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Reads to the end of the stream first, because the JSON text is parsed as a whole.
		for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
			bytes.write(buffer, 0, n);
		}
		try {
			JSONObject json = new JSONObject(bytes.toString("UTF-8"));
			for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
				String key = keys.next();
				JSONObject o = json.getJSONObject(key);
				// Goes through entry, so loading into a full map evicts older records, and a
				// loaded key overwrites any record already held for it.
				CacheItem item = entry(key);
				// An unknown state name makes valueOf throw IllegalArgumentException, which is
				// reported as an IOException like JSON errors. Records read before the bad one
				// stay in the map.
				item.state = CacheItem.CacheState.valueOf(o.getString("state"));
				item.fileName = o.getString("fileName");
				item.fullPath = o.getString("path");
				item.downloaded = o.getBoolean("downloaded");
				item.progress = o.getInt("progress");
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException("Unreadable cache file", e);
		}
	}
}
