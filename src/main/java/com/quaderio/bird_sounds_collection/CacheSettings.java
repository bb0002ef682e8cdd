/*
 * Static checks that hold no state: availability follows the external storage state at the moment
 * of each call, and automatic download is always on.
 */
package com.quaderio.bird_sounds_collection;

import android.os.Environment;

/** When the audio cache may be used. */
final class CacheSettings {
	private CacheSettings() {
	}

	/** The cache lives in the app's own storage, which is there while the storage is mounted. */
	static boolean isAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Downloads that were queued when the app last ran are queued again. */
	static boolean isAutoDownloadEnabled() {
		return true;
	}
}
