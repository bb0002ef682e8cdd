/*
 * Base for AsyncTasks that look up a track. UrlInfoTask's constructors set exactly one of the two
 * listeners, and deliver sends the result to that listener. Subclasses read tags off the main
 * thread through readTags and call deliver from onPostExecute, on the main thread. A cancelled
 * task skips onPostExecute, and only a download listener hears of the cancellation.
 */
package com.quaderio.bird_sounds_collection;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A background look-up of a track's details. The tag readers deliver a TrackInfo to a
 * TrackInfoListener, or, without reading the tags, TrackMetadata.empty() to a
 * DownloadManager.DownloadListener: a file has no stream figures.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
	final TrackInfoListener infoListener;
	final DownloadManager.DownloadListener downloadListener;

	TrackInfoTask(TrackInfoListener infoListener, DownloadManager.DownloadListener downloadListener) {
		this.infoListener = infoListener;
		this.downloadListener = downloadListener;
	}

	/** Reads the tags the retriever's data source has; a missing tag is "". */
	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
		info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
		return info;
	}

	/**
	 * extractMetadata gives null for an absent tag. Mapping null to "" keeps every TrackInfo field
	 * non-null.
	 */
	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		return value == null ? "" : value;
	}

	/** Hands the tags on; a failed read (null) gives empty tags. */
	void deliver(TrackInfo info) {
		// The info listener takes precedence. Without one, downloadListener must be set, because
		// it is called without a null check.
		if (this.infoListener != null) {
			this.infoListener.onTrackInfo(info == null ? new TrackInfo() : info);
		}
		else {
			this.downloadListener.onResult(TrackMetadata.empty());
		}
	}

	/**
	 * AsyncTask calls this on the main thread instead of onPostExecute, so deliver does not run
	 * and an info listener gets no callback at all.
	 */
	protected void onCancelled() {
		if (this.downloadListener != null) {
			this.downloadListener.onCancelled();
		}
	}
}
