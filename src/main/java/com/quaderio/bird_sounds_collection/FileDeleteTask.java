/*
 * Deletes each given path on a background thread and reports one combined result to the callback
 * on the main thread.
 */
package com.quaderio.bird_sounds_collection;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files in the background and tells whether all went. */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	interface FileDeleteCallback {
		void onFileDeleted(boolean deleted);
	}

	private final FileDeleteCallback callback;

	FileDeleteTask(FileDeleteCallback callback) {
		this.callback = callback;
	}

	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		for (String path : paths) {
			// The &= keeps trying the later paths after a failure. With no paths at all the result
			// stays true.
			deleted &= new File(path).delete();
		}
		return deleted;
	}

	protected void onPostExecute(Boolean deleted) {
		this.callback.onFileDeleted(deleted);
	}
}
