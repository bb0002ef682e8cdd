/*
 * Fetches a stream host's status page in the background, parses its seven comma-separated figures
 * into a TrackMetadata and hands the result to a listener. doInBackground records any failure in
 * errorHtml and errorCode. onPostExecute then reads those two fields to call onError before
 * onResult. Those fields are the only state that passes between the two steps.
 */
package com.quaderio.bird_sounds_collection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the SHOUTcast status page (7.html) of a live stream's host and reads its figures:
 * "current,status,peak,max,unique,bitrate,title". A page that is not one is reported with
 * onError(html, -1), a failed fetch with onError(message, -3); either is followed by
 * onResult(TrackMetadata.empty()).
 */
class DownloadManager extends TrackInfoTask<String, TrackMetadata> {
	interface DownloadListener {
		void onResult(TrackMetadata result);

		default void onError(String html, int code) {
		}

		default void onCancelled() {
		}
	}

	/**
	 * DOTALL lets the lazy title group run across line breaks, and find lets text come before and
	 * after the body.
	 */
	private static final Pattern STATUS = Pattern.compile("<body>(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(.*?)</body>", Pattern.DOTALL);

	private String errorHtml;
	private int errorCode;

	DownloadManager(DownloadListener listener) {
		super(null, listener);
	}

	protected TrackMetadata doInBackground(String... streamUrls) {
		String html;
		try {
			URL stream = new URL(streamUrls[0]);
			try (InputStream in = new URL(stream, "/7.html").openStream()) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				// A cancel stops the read early, and the partial page is still matched below.
				for (int n = in.read(buffer); n != -1 && !this.isCancelled(); n = in.read(buffer)) {
					bytes.write(buffer, 0, n);
				}
				html = bytes.toString("UTF-8");
			}
		}
		catch (IOException e) {
			this.errorHtml = e.toString();
			this.errorCode = -3;
			return TrackMetadata.empty();
		}
		Matcher matcher = STATUS.matcher(html);
		if (!matcher.find()) {
			this.errorHtml = html;
			this.errorCode = -1;
			return TrackMetadata.empty();
		}
		TrackMetadata metadata = new TrackMetadata();
		metadata.currentListeners = Integer.parseInt(matcher.group(1));
		metadata.status = Integer.parseInt(matcher.group(2));
		metadata.peakListeners = Integer.parseInt(matcher.group(3));
		metadata.maxListeners = Integer.parseInt(matcher.group(4));
		metadata.uniqueListeners = Integer.parseInt(matcher.group(5));
		metadata.bitrate = Integer.parseInt(matcher.group(6));
		metadata.streamTitle = matcher.group(7).trim();
		return metadata;
	}

	protected void onPostExecute(TrackMetadata metadata) {
		// errorCode stays 0 on success, so onError is only called after a failed fetch or an
		// unmatched page.
		if (this.errorCode != 0) {
			this.downloadListener.onError(this.errorHtml, this.errorCode);
		}
		this.downloadListener.onResult(metadata);
	}
}
