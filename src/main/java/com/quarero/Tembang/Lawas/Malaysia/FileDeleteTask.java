/*
 * Deletes the given paths on a background thread and hands one overall result to the callback,
 * which may be null.
 */
package com.quarero.Tembang.Lawas.Malaysia;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files in the background, then tells its callback on the main thread whether all went. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onComplete(boolean deleted);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		for (String path : paths) {
			File file = new File(path);
			// A path that is already gone counts as deleted, and &= keeps deleting the rest after
			// a failure; with no paths the result stays true.
			deleted &= file.delete() || !file.exists();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		if (callback != null) {
			callback.onComplete(deleted);
		}
	}
}
