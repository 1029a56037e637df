/*
 * An IntentService that handles each request on its worker thread. onHandleIntent maps the
 * ringtone type to a public directory, and store copies the bytes that open finds into it through
 * the MediaStore. The system default is set only when store returns a content URI. Every request
 * ends in one local broadcast carrying the type back, so a screen can tell which request finished.
 */
package com.quarero.Tembang.Lawas.Malaysia;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm: copies it into the public
 * folder of that kind, adds it to the MediaStore and sets it as the default. Broadcasts
 * RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.quarero.Tembang.Lawas.Malaysia.SetRingtoneService.";
	public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	public static final String BROADCAST_ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent != null ? (AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM) : null;
		int type = intent != null ? intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0) : 0;
		// Any other type, including the default 0, leaves directory null and ends in ERROR.
		String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : null;
		String result = BROADCAST_ERROR;
		try {
			// A live stream has no file to copy, so it is refused.
			if (item != null && item.uri != null && !item.type.isLiveStream() && directory != null) {
				Uri uri = store(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), directory, type);
				// A null URI means the MediaStore insert failed; nothing is set, and ERROR is
				// sent.
				if (uri != null) {
					RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
					result = BROADCAST_RINGTONE_SET;
				}
			}
		} catch (IOException | RuntimeException e) {
			// Reported as ERROR.
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result).addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA_RINGTONE_TYPE, type));
	}

	/** Copies the track into the public folder of the ringtone type and adds it to the MediaStore. */
	private Uri store(AudioItem item, String folder, String directory, int type) throws IOException {
		String name = AudioCacheMap.fileNameOf(item.uri);
		// The MIME type comes from the file extension, so "mp3" gives audio/mpeg; an unknown
		// extension falls back to audio/mpeg.
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
		// Only the flag of the requested kind is true, and the track is never marked as music.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		// Opened before the try, so a failure here leaves nothing to close.
		InputStream in = open(item, folder);
		try {
			if (Build.VERSION.SDK_INT >= 29) {
				// Scoped storage: the MediaStore makes the file, and the track is written through it.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				// On API 29 and up the entry is inserted first and the bytes are written into it;
				// a null insert skips the copy and returns null.
				Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri != null) {
					copy(in, getContentResolver().openOutputStream(uri));
				}
				return uri;
			}
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			// Creates the folder when it is missing; failing to create it throws an IOException,
			// which is reported as ERROR.
			if (!dir.isDirectory() && !dir.mkdirs()) {
				throw new IOException("Unable to create " + dir);
			}
			File file = new File(dir, name);
			copy(in, new FileOutputStream(file));
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			// Below API 29 the file is written first and then registered by its path in the DATA
			// column.
			return getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
		} finally {
			in.close();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		// Copies until end of stream and closes out even on failure; closing in is left to the
		// caller.
		try {
			byte[] buffer = new byte[16384];
			for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
				out.write(buffer, 0, n);
			}
		} finally {
			out.close();
		}
	}

	/** The track's bytes: the asset, the downloaded copy of a remote file, or the remote file itself. */
	private InputStream open(AudioItem item, String folder) throws IOException {
		// Assets come first, then a downloaded copy, and only then the network, so a cached track
		// needs no connection.
		if (item.isAsset()) {
			return getAssets().open(item.assetPath(folder));
		}
		String cached = AudioService.cachedPath(item);
		if (cached != null) {
			return new FileInputStream(cached);
		}
		HttpURLConnection connection = FileDownloader.open(new URL(item.uri));
		// Any status but 200 throws, so an error page is never stored as a ringtone.
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.uri);
		}
		return connection.getInputStream();
	}
}
