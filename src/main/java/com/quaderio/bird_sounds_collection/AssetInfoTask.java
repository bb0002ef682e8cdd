/*
 * Background task that opens a bundled sound through its asset descriptor, reads its tags with the
 * inherited readTags and hands the result to deliver on the main thread. The retriever and the
 * descriptor are released in every case, and a runtime failure from the retriever yields null.
 */
package com.quaderio.bird_sounds_collection;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled sound and closes its descriptor. */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
	AssetInfoTask(TrackInfoListener listener) {
		super(listener, null);
	}

	AssetInfoTask(DownloadManager.DownloadListener listener) {
		super(null, listener);
	}

	protected TrackInfo doInBackground(AssetFileDescriptor... afds) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (this.infoListener == null) {
				return null;
			}
			// The start offset and length pick this sound's bytes out of the packed asset file.
			retriever.setDataSource(afds[0].getFileDescriptor(), afds[0].getStartOffset(), afds[0].getLength());
			return readTags(retriever);
		}
		catch (RuntimeException e) {
			return null;
		}
		finally {
			try {
				retriever.release();
				// The descriptor is closed here, so the caller must not close or reuse it after
				// execute.
				afds[0].close();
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
