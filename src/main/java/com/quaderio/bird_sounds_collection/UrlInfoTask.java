/*
 * Reads the tags of a URI on a background thread and hands the result to deliver on the main
 * thread.
 */
package com.quaderio.bird_sounds_collection;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a remote recording. */
class UrlInfoTask extends TrackInfoTask<String, TrackInfo> {
	UrlInfoTask(TrackInfoListener listener) {
		super(listener, null);
	}

	UrlInfoTask(DownloadManager.DownloadListener listener) {
		super(null, listener);
	}

	protected TrackInfo doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// With only a download listener, no tags are read: the null result makes deliver send
			// TrackMetadata.empty().
			if (this.infoListener == null) {
				return null;
			}
			// Only the first argument given to execute is read, with an empty header map. A source
			// that cannot be read throws RuntimeException, which becomes null and then empty tags.
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			return readTags(retriever);
		}
		catch (RuntimeException e) {
			return null;
		}
		finally {
			// The retriever is released on every path, including the early return.
			try {
				retriever.release();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	protected void onPostExecute(TrackInfo info) {
		this.deliver(info);
	}
}
