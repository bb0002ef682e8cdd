/*
 * Handles one request per intent on the IntentService worker thread. It picks the public folder
 * for the sound type and inserts a media store row flagged for that type. It then copies the
 * sound's bytes into the new entry from an asset, the cached file or the network. Last, it makes
 * the row's URI the default for the type. All steps share one try block, so a failure at any step
 * turns the reply into ERROR. Exactly one local broadcast goes out per intent.
 */
package com.quaderio.bird_sounds_collection;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the default ringtone, notification sound or alarm: registers a copy of its
 * sound (bundled, cached or downloaded) with the media store, in the public folder of that sound
 * type, and makes it the default. Sends RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * The system builds a service through a no-argument constructor, and IntentService uses the
	 * name it is given for its worker thread.
	 */
	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra("com.quaderio.bird_sounds_collection.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.quaderio.bird_sounds_collection.SetRingtoneService.AUDIO_FOLDER");
		int type = intent.getIntExtra("com.quaderio.bird_sounds_collection.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		Intent result = new Intent("com.quaderio.bird_sounds_collection.SetRingtoneService.RINGTONE_SET");
		try {
			// Notification and alarm each get their own folder. Every other type value, including
			// the TYPE_RINGTONE default used when the extra is missing, gets the ringtones folder.
			String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
			// The display name is the URI's last path segment, so "recordings/robin.wav" gives
			// "robin.wav". A URI without '/' is used whole, because lastIndexOf returns -1 and the
			// substring then starts at 0.
			String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// The MIME type is guessed from the file extension alone, and guessContentTypeFromName
			// gives null for an extension it does not know.
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
			// At most one of the three flags is true. A type value other than the three constants
			// leaves all of them false, while the file still goes to the ringtones folder.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			// From Android 10 the media store makes the file itself; before, the app writes it.
			Uri uri;
			// The target is computed on every version, but only the pre-Q insert and the pre-Q
			// copy use it.
			File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				uri = this.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			}
			else {
				// If the folder cannot be made, the failure shows up as an IOException when the
				// copy opens the target.
				target.getParentFile().mkdirs();
				values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
				// getContentUriForPath chooses the audio table from the path, and the DATA column
				// records where the copy below will write.
				uri = this.getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
			}
			// A refused insert gives a null URI. It becomes an IOException that carries the name,
			// and the catch turns that into an ERROR broadcast.
			if (uri == null) {
				throw new IOException(name);
			}
			// This is the file path AudioCacheMap.EMPTY gives for the item's URI. Only its
			// existence is checked, and only for items that are not assets.
			File cached = new File(AudioCacheMap.EMPTY.createPath(item.uri));
			InputStream source;
			// Sources are tried in order: the bundled asset, then the cached copy, then the URI
			// opened as a URL. An asset path gets the folder prefixed unless the folder is null or
			// empty, so folder "sounds" with "robin.wav" opens "sounds/robin.wav".
			if (item.isAsset()) {
				source = this.getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
			}
			else if (cached.exists()) {
				source = new FileInputStream(cached);
			}
			else {
				// A URI with no protocol makes new URL throw MalformedURLException, which is an
				// IOException, so it ends as ERROR.
				source = new URL(item.uri).openStream();
			}
			// Try-with-resources closes the source even when the sink cannot be opened or a write
			// fails.
			try (InputStream in = source) {
				OutputStream sink;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					// On Q and later, the bytes go into the entry that the insert created.
					sink = this.getContentResolver().openOutputStream(uri);
				}
				else {
					sink = new FileOutputStream(target);
				}
				try (OutputStream out = sink) {
					// The copy runs in 16 KiB chunks until read returns -1. Only the n bytes just
					// read are written, so a 40000-byte file takes writes of 16384, 16384 and 7232
					// bytes.
					byte[] buffer = new byte[16384];
					for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
						out.write(buffer, 0, n);
					}
				}
			}
			// This runs only after the copy finished, so the default never points at an entry
			// whose copy threw.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		}
		catch (IOException | RuntimeException e) {
			// The same Intent is reused, with its action switched from RINGTONE_SET to ERROR. A
			// missing AUDIO_ITEM extra also lands here, as the NullPointerException at the item's
			// first use.
			result.setAction("com.quaderio.bird_sounds_collection.SetRingtoneService.ERROR");
			result.putExtra("com.quaderio.bird_sounds_collection.extra.ERROR_MESSAGE", e.toString());
		}
		// The broadcast is sent on both paths, so every intent gets exactly one reply.
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
