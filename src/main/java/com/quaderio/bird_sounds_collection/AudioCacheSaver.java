/*
 * IntentService that saves a registered cache map. It runs in the foreground with the cache file
 * notification and looks up the map registered under the FILENAME extra in AudioCacheService. It
 * writes that map's JSON to the private file of the same name. A local broadcast then ends in
 * SAVED, in CANCELLED when no map is registered, or in ERROR. The static write and notification
 * are shared with AudioCacheUpdater.
 */
package com.quaderio.bird_sounds_collection;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;

/** Writes the cache map registered under a file name to that file of the app's files. */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		// startForeground runs before the intent is queued, so the service is in the foreground
		// for the whole write; AudioCacheUpdater uses the same notification id.
		this.startForeground(R.id.audio_cache_file_notification, notification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.quaderio.bird_sounds_collection.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCache(fileName);
		String result = "SAVED";
		try {
			// A map that is no longer registered is not written, so the file keeps its earlier
			// content.
			if (map == null) {
				result = "CANCELLED";
			}
			else {
				write(this, fileName, map);
			}
		}
		catch (IOException | JSONException e) {
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.quaderio.bird_sounds_collection.AudioCacheSaver.broadcast." + result);
		broadcast.putExtra("com.quaderio.bird_sounds_collection.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	static void write(Context context, String fileName, AudioCacheMap map) throws IOException, JSONException {
		// MODE_PRIVATE replaces the file's content, so the file always holds the whole map and
		// never an appended copy.
		try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
			// toJson holds the map's lock while building the text, so the file gets one consistent
			// view of the map.
			out.write(map.toJson().getBytes("UTF-8"));
		}
	}

	/** The foreground notice of a cache file being written, on the cache service's channel. */
	static Notification notification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download)
			.setContentTitle(context.getString(R.string.audio_manager_notification_channel)).build();
	}
}
