/*
 * An Android service that queues download requests onto a single worker thread, so they run one
 * after another in the order they arrive. A CANCEL intent marks a uri in a shared set, which the
 * running download checks after every read. Data goes to a .part file beside the target, which is
 * renamed only once it is complete. Every outcome is sent as a local broadcast copied from the
 * request, so receivers get the request's extras back.
 */
package com.quaderio.bird_sounds_collection;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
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
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads a uri to a path over HTTP, one request at a time on a worker thread, and reports
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR with the request's extras. A CANCEL
 * reaches the download that is running.
 */
public class FileDownloader extends Service {
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	/**
	 * It is synchronized because the main thread adds marks while the worker thread removes them.
	 */
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	public IBinder onBind(Intent intent) {
		return null;
	}

	public int onStartCommand(final Intent intent, int flags, int startId) {
		if ("com.quaderio.bird_sounds_collection.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			this.cancelled.add(intent.getStringExtra("com.quaderio.bird_sounds_collection.extra.FROM_URI"));
		}
		else {
			// A cancel mark left over for this uri is dropped, so the new request starts clean. A
			// cancel that arrives while the request waits in the queue still stops it at its first
			// read.
			this.cancelled.remove(intent.getStringExtra("com.quaderio.bird_sounds_collection.extra.FROM_URI"));
			this.worker.execute(new Runnable() {
				public void run() {
					FileDownloader.this.download(intent);
				}
			});
		}
		return START_NOT_STICKY;
	}

	public void onDestroy() {
		this.worker.shutdownNow();
		super.onDestroy();
	}

	private void download(Intent request) {
		String fromUri = request.getStringExtra("com.quaderio.bird_sounds_collection.extra.FROM_URI");
		File target = new File(request.getStringExtra("com.quaderio.bird_sounds_collection.extra.TO_PATH"));
		// Writing to target.part means a half-written file never appears at the target path.
		File part = new File(target.getPath() + ".part");
		HttpURLConnection connection = null;
		try {
			this.send(request, "DOWNLOADING", null);
			connection = (HttpURLConnection)new URL(fromUri).openConnection();
			connection.setRequestProperty("Accept", request.getStringExtra("com.quaderio.bird_sounds_collection.extra.ACCEPT_HEADER"));
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
			}
			ArrayList<String> refused = request.getStringArrayListExtra("com.quaderio.bird_sounds_collection.extra.UNACCEPTABLE_MIME_TYPES");
			// Parameters after ';' are dropped, so "text/html; charset=UTF-8" is compared as
			// "text/html".
			String type = connection.getContentType() == null ? "" : connection.getContentType().split(";")[0].trim();
			if (refused != null && refused.contains(type)) {
				throw new IOException(type);
			}
			// getContentLength gives -1 when the server sends no length, and that -1 is passed on
			// as TOTAL_BYTES.
			long total = connection.getContentLength();
			long done = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[16384];
				for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
					// remove both checks for the mark and consumes it, so each cancel takes effect
					// once.
					if (this.cancelled.remove(fromUri)) {
						out.close();
						part.delete();
						this.send(request, "CANCELLED", null);
						return;
					}
					out.write(buffer, 0, n);
					done += n;
					// A PROGRESS broadcast goes out after every buffer of at most 16 KB, so a 1 MB
					// file sends at least 64 of them.
					Intent progress = new Intent(request);
					progress.putExtra("com.quaderio.bird_sounds_collection.extra.PROGRESS_BYTES", done);
					progress.putExtra("com.quaderio.bird_sounds_collection.extra.TOTAL_BYTES", total);
					this.send(progress, "PROGRESS", null);
				}
			}
			if (!part.renameTo(target)) {
				throw new IOException(target.getPath());
			}
			this.send(request, "DOWNLOADED", null);
		}
		catch (IOException | RuntimeException e) {
			// RuntimeException is caught as well, for example the ClassCastException from a
			// non-HTTP uri. Such a failure still removes the .part file and sends ERROR.
			part.delete();
			this.send(request, "ERROR", e.toString());
		}
		finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private void send(Intent request, String result, String errorMessage) {
		Intent broadcast = new Intent(request);
		// Clearing the component stops the copy from pointing at this service, so receivers match
		// it by action alone.
		broadcast.setComponent(null);
		broadcast.setAction("com.quaderio.bird_sounds_collection.FileDownloader.broadcast." + result);
		if (errorMessage != null) {
			broadcast.putExtra("com.quaderio.bird_sounds_collection.extra.ERROR_MESSAGE", errorMessage);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
