/*
 * An AsyncTask: doInBackground fetches the status page and parses it into a StreamInfo, keeping
 * the queried address and an error code in fields. onPostExecute then hands the result, or the
 * error, to the callback on the main thread.
 */
package com.quarero.Tembang.Lawas.Malaysia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the statistics of a live stream from its server's status page (the SHOUTcast 7.html line
 * "current listeners,status,peak,max,unique,bitrate,song title").
 */
public final class RemoteTrackInfoTask extends TrackInfoTask<StreamInfo> {
	/** The server has no status page: it answered with an error status. */
	static final int ERROR_HTTP_STATUS = -1;
	/** The server could not be reached or read; a later query may work. */
	static final int ERROR_NETWORK = -2;
	/** The server answered with an unusable page. */
	static final int ERROR_BAD_PAGE = -3;

	/** Gets the statistics on the main thread: null when none could be had, after onError. */
	public interface ExpansionCallback {
		void onTrackInfo(StreamInfo trackInfo);

		/** uri is the stream address that was queried. */
		default void onError(String uri, int errorCode) {
		}
	}

	private final ExpansionCallback callback;
	private String url;
	/**
	 * Stays 0 whenever a StreamInfo is returned.
	 */
	private int errorCode;

	public RemoteTrackInfoTask(ExpansionCallback callback) {
		this.callback = callback;
	}

	@Override
	protected StreamInfo doInBackground(Object... params) {
		url = (String) params[0];
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(url);
			// The page path is absolute, so it replaces the stream's path: a stream at /live on
			// port 8000 gives /7.html on the same host and port.
			connection = FileDownloader.open(new URL(stream, "/7.html"));
			// SHOUTcast servers answer a browser with the page, and a player with the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				errorCode = ERROR_HTTP_STATUS;
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
				page.write(buffer, 0, n);
			}
			in.close();
			// Tags are stripped, and the split stops at seven fields, so commas in the song title
			// stay in it: "3,1,9,100,5,128,A, B" gives the title "A, B".
			String[] fields = page.toString("UTF-8").replaceAll("<[^>]*>", "").trim().split(",", 7);
			if (fields.length < 7) {
				errorCode = ERROR_BAD_PAGE;
				return null;
			}
			return new StreamInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
					Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
					Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
		} catch (NumberFormatException e) {
			// This catch comes before the broader RuntimeException one, so a non-numeric field
			// counts as a bad page and not as a network error.
			errorCode = ERROR_BAD_PAGE;
		} catch (IOException | RuntimeException e) {
			errorCode = ERROR_NETWORK;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(StreamInfo trackInfo) {
		if (trackInfo == null) {
			// onError runs first, so by the time onTrackInfo receives null the cause has already
			// been reported.
			callback.onError(url, errorCode);
		}
		callback.onTrackInfo(trackInfo);
	}
}
