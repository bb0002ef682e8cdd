/*
 * IntentService that records a finished download in the cache file named by AUDIO_CACHE_FILENAME.
 * It uses the map registered for that file, else reads the file, else starts an empty map. It then
 * sets the key's path, downloaded flag and status and writes the whole map back. It runs in the
 * foreground while working. Its reply is a local broadcast copied from the incoming intent, so
 * every extra comes back, with an action ending in SAVED or ERROR.
 */
package com.quaderio.bird_sounds_collection;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a finished download in a cache file that is not the one in use: the registered map of
 * that file, or the file itself, gets the track as downloaded at its path and is saved.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		this.startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.notification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.quaderio.bird_sounds_collection.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.quaderio.bird_sounds_collection.extra.KEY");
		String path = intent.getStringExtra("com.quaderio.bird_sounds_collection.extra.PATH");
		Intent broadcast = new Intent(intent);
		// The copy keeps all extras, and the component naming this service is cleared so only the
		// action set below addresses it.
		broadcast.setComponent(null);
		try {
			AudioCacheMap map = AudioCacheService.getCache(fileName);
			if (map == null) {
				try {
					map = AudioCacheLoader.read(this, fileName);
				}
				catch (FileNotFoundException e) {
					// A missing file is not an error: an empty map with the default limit is
					// started and then written.
					map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				}
			}
			// Path, flag and status are set in this order, so a status listener on a registered
			// map sees the path before the DOWNLOADED status.
			map.setPath(key, path);
			map.setDownloaded(key, true);
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			AudioCacheSaver.write(this, fileName, map);
			broadcast.setAction("com.quaderio.bird_sounds_collection.AudioCacheUpdater.broadcast.SAVED");
		}
		catch (IOException | JSONException e) {
			broadcast.setAction("com.quaderio.bird_sounds_collection.AudioCacheUpdater.broadcast.ERROR");
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
