/*
 * Runs each start request as one download on a single worker thread, so requests queue up and
 * finish in order. onStartCommand counts requests on the main thread, and the worker posts the
 * decrement back there, so the service stops itself when the count falls to zero. A cancel only
 * adds its uri to a shared set, which download checks before it starts and after every chunk.
 * Results go out as local broadcasts that copy the request's uri, path and file name extras.
 */
package com.quarero.Tembang.Lawas.Malaysia;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH one request at a time on a worker thread. A CANCEL for the uri
 * reaches it while the download runs. Each request ends with one DOWNLOADED, CANCELLED or ERROR
 * broadcast; DOWNLOADING and PROGRESS come before.
 */
public class FileDownloader extends Service {
	private static final String PREFIX = AudioCacheSaver.PREFIX;
	private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
	private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
	private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
	private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
	private static final String EXTRA_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME";
	private static final long PROGRESS_INTERVAL_MILLISECS = 500L;
	private static final int TIMEOUT_MILLISECS = 15000;

	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Written on the main thread and read by the worker, hence a concurrent set; a download
	 * removes the uri when it acts on the cancel.
	 */
	private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	/**
	 * Count of requests queued or running; both changes happen on the main thread, so it needs no
	 * lock.
	 */
	private int requests;
	/**
	 * The newest start id; passing it to stopSelf ends the service for every start delivered so
	 * far, cancels included.
	 */
	private int lastStartId;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		worker.shutdownNow();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		lastStartId = startId;
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled.add(String.valueOf(intent.getStringExtra(EXTRA_FROM_URI)));
			// With no request queued or running, the service may stop at once.
			if (requests == 0) {
				stopSelf(startId);
			}
		} else if (intent != null) {
			requests++;
			worker.execute(new Runnable() {
				@Override
				public void run() {
					download(intent);
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							if (--requests == 0) {
								stopSelf(lastStartId);
							}
						}
					});
				}
			});
		}
		return START_NOT_STICKY;
	}

	private Intent broadcast(String action, Intent request) {
		return new Intent(BROADCAST + action).addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI))
				.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH))
				.putExtra(EXTRA_CACHE_FILENAME, request.getStringExtra(EXTRA_CACHE_FILENAME));
	}

	/** A connection to url with the app's connect and read timeouts. */
	static HttpURLConnection open(URL url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout(TIMEOUT_MILLISECS);
		connection.setReadTimeout(TIMEOUT_MILLISECS);
		return connection;
	}

	private void send(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void download(Intent request) {
		String fromUri = request.getStringExtra(EXTRA_FROM_URI);
		File target = new File(request.getStringExtra(EXTRA_TO_PATH));
		// Bytes go to a .part file first and are renamed only once complete, so the target path
		// never holds a half-written track.
		File partial = new File(target.getPath() + ".part");
		// A cancel sent while this request waited in the queue ends it before any connection is
		// opened.
		if (cancelled.remove(fromUri)) {
			send(broadcast("CANCELLED", request));
			return;
		}
		send(broadcast("DOWNLOADING", request));
		HttpURLConnection connection = null;
		try {
			connection = open(new URL(fromUri));
			String accept = request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + fromUri);
			}
			// Only the media type is kept: a header of audio/mpeg; charset=x gives audio/mpeg, and
			// a missing header gives an empty type.
			String type = connection.getContentType() != null ? connection.getContentType().split(";")[0].trim() : "";
			ArrayList<String> refused = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
			// The refused list is matched against the lower-cased type, so only its lower-case
			// entries can match.
			if (refused != null && refused.contains(type.toLowerCase())) {
				throw new IOException("Not an audio file: " + type);
			}
			// An unknown length comes back as -1 and becomes 0, so receivers see a total of 0
			// rather than a negative one.
			long total = Math.max(connection.getContentLength(), 0L);
			long done = 0;
			// Starting at 0 makes the first chunk always send a progress broadcast; after that at
			// most one goes out per 500 ms.
			long lastProgress = 0;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(partial);
			try {
				byte[] buffer = new byte[16384];
				for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
					// Checked once per chunk of up to 16384 bytes, so a cancel takes effect at the
					// next read and the part file is deleted.
					if (cancelled.remove(fromUri)) {
						out.close();
						partial.delete();
						send(broadcast("CANCELLED", request));
						return;
					}
					out.write(buffer, 0, n);
					done += n;
					if (System.currentTimeMillis() - lastProgress >= PROGRESS_INTERVAL_MILLISECS) {
						lastProgress = System.currentTimeMillis();
						send(broadcast("PROGRESS", request).putExtra(PREFIX + "extra.PROGRESS_BYTES", done)
								.putExtra(PREFIX + "extra.TOTAL_BYTES", total));
					}
				}
			} finally {
				out.close();
				in.close();
			}
			// A failed rename becomes an IOException, so the catch below deletes the part file and
			// sends ERROR.
			if (!partial.renameTo(target)) {
				throw new IOException("Unable to write " + target);
			}
			send(broadcast("DOWNLOADED", request)
					.putExtra(PREFIX + "extra.AUTOPLAY", request.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false))
					.putExtra(PREFIX + "extra.AUTOPLAY_INTENT", (Parcelable) request.getParcelableExtra(PREFIX + "extra.AUTOPLAY_INTENT")));
		} catch (IOException | RuntimeException e) {
			partial.delete();
			send(broadcast("ERROR", request).putExtra(PREFIX + "extra.ERROR_MESSAGE", e.getMessage()));
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
