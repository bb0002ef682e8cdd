/*
 * A mutable record of one track's cache state: status starts at NONE, path and file name at empty
 * strings, and progress and cached at their defaults.
 */
package com.quaderio.bird_sounds_collection;

/** What the cache knows of one remote track. */
class CacheItem {
	enum Status {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	Status status = Status.NONE;
	boolean cached;
	/** The full path of the downloaded file. */
	String path = "";
	/** The bare name of that file under the cache folder. */
	String fileName = "";
	int progress;

	/**
	 * Returns a new instance on every call, so a caller may change it without touching anyone
	 * else's copy.
	 */
	static CacheItem empty() {
		return new CacheItem();
	}
}
