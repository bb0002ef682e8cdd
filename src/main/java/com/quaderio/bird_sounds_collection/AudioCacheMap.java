/*
 * Keeps one CacheItem per remote track uri, holding status, downloaded flag, path, file name and
 * progress. The items sit in a LinkedHashMap in access order, so the eldest entry is the least
 * recently used. Setters create the item on demand through item, change it and report the fresh
 * status to statusListener, while reads of absent keys return defaults without adding an item.
 * When an insert pushes the size past a positive maxSize, the eldest item's file is deleted and
 * deleteListener is told the outcome. toJson and fromJson turn the map into a JSON object keyed by
 * uri and back.
 */
package com.quaderio.bird_sounds_collection;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache state of remote tracks by uri, kept in use order: past maxSize the least recently
 * used item and its file go. Every change is reported to statusListener, every deletion to
 * deleteListener. Thread-safe.
 */
class AudioCacheMap {
	interface DeleteListener {
		void onDeleted(String fromUri, String toPath, boolean success);
	}

	/**
	 * EMPTY has no size limit and no delete listener; AudioService uses it for createPath.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Both listeners are volatile and are read once into a local before use, so a listener swapped
	 * on another thread is never half seen.
	 */
	volatile PlaylistHolder.CacheStatusListener statusListener;
	volatile DeleteListener deleteListener;
	private final Map<String, CacheItem> items;

	AudioCacheMap(final int maxSize, DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
		// The true argument makes get and put move an entry to the end, so the eldest entry is
		// always the least recently touched.
		this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// A maxSize of zero or less turns eviction off; with maxSize 2, inserting a third
				// distinct key evicts the eldest.
				if (maxSize <= 0 || this.size() <= maxSize) {
					return false;
				}
				String path = eldest.getValue().path;
				// An empty path or an already missing file counts as deleted; only a failed delete
				// of an existing file reports false.
				boolean deleted = path.isEmpty() || !new File(path).exists() || new File(path).delete();
				DeleteListener listener = AudioCacheMap.this.deleteListener;
				if (listener != null) {
					listener.onDeleted(eldest.getKey(), path, deleted);
				}
				// The entry is dropped even when its file could not be deleted.
				return true;
			}
		};
	}

	/** Takes the other map's items; on a clash its item wins. */
	void merge(AudioCacheMap other) {
		// putAll goes through put, so merged items count as recent and can evict this map's own
		// eldest items.
		synchronized (other) {
			synchronized (this) {
				this.items.putAll(other.items);
			}
		}
	}

	/**
	 * Because a missing key is created here, every setter adds an entry and may evict the eldest
	 * one.
	 */
	private synchronized CacheItem item(String key) {
		CacheItem item = this.items.get(key);
		if (item == null) {
			item = new CacheItem();
			this.items.put(key, item);
		}
		return item;
	}

	private void changed(String key) {
		PlaylistHolder.CacheStatusListener listener = this.statusListener;
		if (listener != null) {
			// The status is read again under the lock, so the listener gets the value after the
			// change.
			listener.onStatusChanged(key, this.getStatus(key));
		}
	}

	void setStatus(String key, CacheItem.Status status) {
		this.item(key).status = status;
		this.changed(key);
	}

	synchronized CacheItem.Status getStatus(String key) {
		CacheItem item = this.items.get(key);
		return item == null ? CacheItem.Status.NONE : item.status;
	}

	void setDownloaded(String key, boolean downloaded) {
		this.item(key).cached = downloaded;
		this.changed(key);
	}

	synchronized boolean isDownloaded(String key) {
		CacheItem item = this.items.get(key);
		return item != null && item.cached;
	}

	void setProgress(String key, int progress) {
		this.item(key).progress = progress;
		this.changed(key);
	}

	void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
		CacheItem item = this.item(key);
		item.progress = progress;
		item.status = status;
		this.changed(key);
	}

	/** The app's own folder on the external storage. */
	String getCacheDir() {
		// The path is built on each call from the external storage root.
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.quaderio.bird_sounds_collection/cache/audio").getPath();
	}

	/** The same uri always gets the same file: its hash, then its last path segment. */
	String createPath(String key) {
		String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		// The hex hash of the whole uri keeps two uris with the same last segment apart, unless
		// their hashes collide.
		return this.getCacheDir() + "/" + Integer.toHexString(key.hashCode()) + "_" + name;
	}

	void setPath(String key, String path) {
		CacheItem item = this.item(key);
		item.path = path;
		// The file name is derived from the path, so the two always agree.
		item.fileName = new File(path).getName();
		this.changed(key);
	}

	synchronized String getPath(String key) {
		CacheItem item = this.items.get(key);
		return item == null ? "" : item.path;
	}

	synchronized String getFileName(String key) {
		CacheItem item = this.items.get(key);
		return item == null ? "" : item.fileName;
	}

	synchronized CacheItem getItem(String key) {
		CacheItem item = this.items.get(key);
		// An absent key gives CacheItem.empty() and adds no entry, unlike the setters.
		return item == null ? CacheItem.empty() : item;
	}

	synchronized boolean hasItem(String key) {
		return this.items.containsKey(key);
	}

	synchronized String toJson() throws JSONException {
		JSONObject json = new JSONObject();
		for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
			CacheItem item = entry.getValue();
			// fileName is not written, because fromJson rebuilds it from path.
			json.put(entry.getKey(), new JSONObject().put("status", item.status.name()).put("cached", item.cached)
				.put("path", item.path).put("progress", item.progress));
		}
		return json.toString();
	}

	static AudioCacheMap fromJson(String text) throws JSONException {
		// A loaded map takes the default size limit and has no delete listener.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		JSONObject json = new JSONObject(text);
		for (Iterator<String> keys = json.keys(); keys.hasNext();) {
			String key = keys.next();
			JSONObject entry = json.getJSONObject(key);
			// Entries go in through item, so a file holding more entries than the limit may evict
			// earlier ones while loading, deleting their files.
			CacheItem item = map.item(key);
			// The status is read with valueOf, so an unknown name throws IllegalArgumentException
			// rather than JSONException.
			item.status = CacheItem.Status.valueOf(entry.getString("status"));
			item.cached = entry.getBoolean("cached");
			item.path = entry.getString("path");
			item.fileName = new File(item.path).getName();
			item.progress = entry.getInt("progress");
		}
		return map;
	}
}
