/*
 * IntentService that reads the private file named by the FILENAME extra, parses it as a cache map
 * and registers it with AudioCacheService. It then sends a local broadcast whose action ends in
 * LOADED, FILE_NOT_FOUND or ERROR. The broadcast carries the file name and echoes the
 * MERGE_AND_DELETE flag, false when absent, so the receiver can decide what to do with the loaded
 * map.
 */
package com.quaderio.bird_sounds_collection;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/** Reads a cache map file of the app's files, registers the map under its name and says so. */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.quaderio.bird_sounds_collection.extra.FILENAME");
		String result;
		try {
			// registerCache runs only when read returns, so a failed read registers nothing.
			AudioCacheService.registerCache(fileName, read(this, fileName));
			result = "LOADED";
		}
		catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		}
		catch (IOException | JSONException e) {
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.quaderio.bird_sounds_collection.AudioCacheLoader.broadcast." + result);
		broadcast.putExtra("com.quaderio.bird_sounds_collection.extra.FILENAME", fileName);
		broadcast.putExtra("com.quaderio.bird_sounds_collection.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.quaderio.bird_sounds_collection.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// openFileInput throws FileNotFoundException for a missing file, which onHandleIntent
		// reports as FILE_NOT_FOUND rather than ERROR.
		try (InputStream in = context.openFileInput(fileName)) {
			byte[] buffer = new byte[8192];
			// The file is copied in 8 KB chunks until read returns -1, so the whole text is held
			// in memory before it is parsed.
			for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
				bytes.write(buffer, 0, n);
			}
		}
		return AudioCacheMap.fromJson(bytes.toString("UTF-8"));
	}
}
