/*
 * Declares the callback that reports a cache item's new status under its key.
 */
package com.quaderio.bird_sounds_collection;

/** Something that keeps the cache state of a playlist's tracks. */
interface PlaylistHolder {
	interface CacheStatusListener {
		void onStatusChanged(String key, CacheItem.Status status);
	}
}
