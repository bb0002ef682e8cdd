/*
 * Holds a fixed list of AudioItem tracks together with a current index and descriptive fields.
 * PlaylistBuilder creates it and PlaylistLoader saves and restores it. The builder reads four
 * parallel string arrays and expands each PLAYLIST entry by reading .m3u lines from the assets or
 * a URL, which is blocking I/O. build copies the gathered items and every builder field into a new
 * Playlist. A builder made with a Context must exist before any asset is read, because it sets the
 * static appContext that all builders use.
 */
package com.quaderio.bird_sounds_collection;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The tracks of a screen, built from its four string arrays, with the index of the current one.
 * An entry of type playlist is an .m3u file (in the assets or at a URL) whose lines are tracks.
 */
class Playlist {
	enum PlaylistRepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	enum PlaylistShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	enum PlaylistSource {
		MANUAL
	}

	enum PlaylistAdvanceReason {
		MANUAL, COMPLETED
	}

	/** The application, for builders made on a manager's thread without a Context. */
	private static Context appContext;

	String id;
	String name;
	String folder = "";
	String ownerClassName;
	String filesPath;
	String titlesPath;
	String descriptionsPath;
	String trackTypesPath;
	String description;
	String author;
	String version;
	String date;
	String category;
	PlaylistSource source = PlaylistSource.MANUAL;
	PlaylistRepeatMode repeatMode = PlaylistRepeatMode.OFF;
	PlaylistShuffleMode shuffleMode = PlaylistShuffleMode.SEQUENTIAL;
	/**
	 * -1 means there is no current track, and getCurrentIndex also turns any out-of-range value
	 * into -1.
	 */
	int currentIndex = -1;
	int currentPosition;
	/** The playing position in ms that the service had when this instance took over. */
	int playbackState;
	private final List<AudioItem> items;

	private Playlist(List<AudioItem> items) {
		this.items = items;
	}

	int size() {
		return this.items.size();
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < this.items.size();
	}

	AudioItem getItem(int index) {
		// Any out-of-range index, including -1, gives null instead of throwing.
		return this.isValidIndex(index) ? this.items.get(index) : null;
	}

	int getCurrentIndex() {
		return this.isValidIndex(this.currentIndex) ? this.currentIndex : -1;
	}

	void setCurrentIndex(int index) {
		this.currentIndex = index;
	}

	AudioItem getCurrentItem() {
		return this.getItem(this.currentIndex);
	}

	boolean isCurrentIndex(int index) {
		// -1 never matches, so when there is no current track no row counts as current.
		return index != -1 && index == this.getCurrentIndex();
	}

	/** The same playlist, possibly another instance of it. */
	boolean isSamePlaylist(Playlist other) {
		// Two playlists whose ids are null never count as the same.
		return other != null && this.id != null && this.id.equals(other.id);
	}

	/** The same playlist with the same tracks in the same order. */
	boolean matches(Object other) {
		if (this == other) {
			return true;
		}
		// Equal ids and sizes are required first. The items are then compared pairwise, so the
		// same tracks in a different order do not match.
		if (!(other instanceof Playlist) || !this.isSamePlaylist((Playlist)other) || ((Playlist)other).size() != this.size()) {
			return false;
		}
		for (int i = 0; i < this.size(); i++) {
			if (!this.items.get(i).isSameAs(((Playlist)other).items.get(i))) {
				return false;
			}
		}
		return true;
	}

	void previous() {
		if (this.size() > 0) {
			// Steps back with wraparound: from 0, or from -1 meaning none, it goes to the last
			// track, so with size 5 it lands on 4.
			this.currentIndex = this.currentIndex <= 0 ? this.size() - 1 : this.currentIndex - 1;
		}
	}

	void next(PlaylistAdvanceReason reason) {
		if (this.size() > 0) {
			// Steps forward with wraparound: with size 3, index 2 becomes 0 and -1 becomes 0. The
			// reason, repeat mode and shuffle mode do not change the step.
			this.currentIndex = (this.currentIndex + 1) % this.size();
		}
	}

	/** The cache key of a track: its uri. */
	String getUri(int index) {
		AudioItem item = this.getItem(index);
		return item == null ? null : item.uri;
	}

	int indexOf(AudioItem item) {
		for (int i = 0; i < this.items.size(); i++) {
			if (this.items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	int indexOfUri(String uri) {
		for (int i = 0; i < this.items.size(); i++) {
			// When uris are duplicated, the first matching index is returned.
			if (this.items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/** Whether an entry is a playlist file, which the screen's manager expands. */
	static boolean isExpandable(Context context, int trackTypesArrayRes, int trackFilesArrayRes) {
		// Returns true as soon as any entry's type parses as PLAYLIST, and an empty array gives
		// false.
		for (String type : context.getResources().getStringArray(trackTypesArrayRes)) {
			if (AudioItem.TrackType.parse(type) == AudioItem.TrackType.PLAYLIST) {
				return true;
			}
		}
		return false;
	}

	/** Playlists share no state to refresh: each instance carries its own. */
	static void refreshState() {
	}

	static class PlaylistBuilder {
		private enum State {
			PENDING, RUNNING, DONE, CANCELLED
		}

		String id;
		String name;
		String ownerClassName;
		String filesPath;
		String titlesPath;
		String descriptionsPath;
		String trackTypesPath;
		String description;
		String author;
		String version;
		String date;
		String category;
		PlaylistSource source = PlaylistSource.MANUAL;
		PlaylistShuffleMode shuffleMode = PlaylistShuffleMode.SEQUENTIAL;
		PlaylistRepeatMode repeatMode = PlaylistRepeatMode.OFF;
		int currentIndex = -1;
		int currentPosition;
		private final List<AudioItem> items = new ArrayList<>();
		/**
		 * It is volatile so that a cancel made on another thread is seen by the loops in
		 * setTracks.
		 */
		private volatile State state = State.PENDING;

		PlaylistBuilder(Context context) {
			// Sets the shared static appContext, which every builder uses to open assets,
			// including builders made with the id and name constructor.
			appContext = context.getApplicationContext();
		}

		PlaylistBuilder(String id, String name) {
			this.id = id;
			this.name = name;
		}

		PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			android.content.res.Resources res = context.getResources();
			// The four arrays are read together by index, so none of the others may be shorter
			// than the files array.
			return this.setTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes), res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
		}

		/** Adds the tracks of the four parallel arrays, reading each playlist entry's file. */
		PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// Only a pending builder becomes running. A cancelled builder stays cancelled and the
			// loop adds nothing. A second call while running appends more tracks after the first
			// ones.
			if (this.state == State.PENDING) {
				this.state = State.RUNNING;
			}
			// The state is checked again for each entry and each line, so a cancel stops a long
			// expansion partway through and keeps the tracks already added.
			for (int i = 0; i < files.length && this.state == State.RUNNING; i++) {
				AudioItem.TrackType type = AudioItem.TrackType.parse(trackTypes[i]);
				if (type != AudioItem.TrackType.PLAYLIST) {
					this.items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
					continue;
				}
				// An entry containing "://" is opened as a URL, and anything else as an asset
				// path.
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(files[i].contains("://")
						? new URL(files[i]).openStream() : appContext.getAssets().open(files[i]), "UTF-8"))) {
					for (String line = reader.readLine(); line != null && this.state == State.RUNNING; line = reader.readLine()) {
						line = line.trim();
						if (!line.isEmpty() && !line.startsWith("#")) {
							// Each .m3u line is typed the same way: a URL line becomes FILE and
							// any other line an ASSET path.
							AudioItem.TrackType lineType = line.contains("://") ? AudioItem.TrackType.FILE : AudioItem.TrackType.ASSET;
							// The title is the last path segment without its final extension, so
							// "birds/robin.song.mp3" gives "robin.song".
							String title = line.substring(line.lastIndexOf('/') + 1).replaceFirst("\\.[^.]*$", "");
							this.items.add(new AudioItem(line, title, descriptions[i], lineType));
						}
					}
				}
				catch (IOException e) {
					// A file that cannot be read is skipped, and the tracks read before the
					// failure are kept.
					e.printStackTrace();
				}
			}
			return this;
		}

		Playlist build() {
			// Only a running builder is marked DONE. Pending and cancelled builders keep their
			// state, and build still returns whatever items were gathered.
			if (this.state == State.RUNNING) {
				this.state = State.DONE;
			}
			// Copying the list means tracks added to the builder later do not change a playlist
			// already built.
			Playlist playlist = new Playlist(new ArrayList<>(this.items));
			playlist.id = this.id;
			playlist.name = this.name;
			playlist.ownerClassName = this.ownerClassName;
			playlist.filesPath = this.filesPath;
			playlist.titlesPath = this.titlesPath;
			playlist.descriptionsPath = this.descriptionsPath;
			playlist.trackTypesPath = this.trackTypesPath;
			playlist.description = this.description;
			playlist.author = this.author;
			playlist.version = this.version;
			playlist.date = this.date;
			playlist.category = this.category;
			playlist.source = this.source;
			playlist.shuffleMode = this.shuffleMode;
			playlist.repeatMode = this.repeatMode;
			playlist.currentIndex = this.currentIndex;
			playlist.currentPosition = this.currentPosition;
			return playlist;
		}

		boolean isPending() {
			return this.state == State.PENDING;
		}

		boolean isRunning() {
			return this.state == State.RUNNING;
		}

		boolean isCancelled() {
			return this.state == State.CANCELLED;
		}

		void cancel() {
			this.state = State.CANCELLED;
		}
	}

	/** Saves a playlist as JSON in the app's files, with the time it was saved, and loads it back. */
	static class PlaylistLoader {
		enum LoadState {
			PENDING, RUNNING, DONE, FAILED, CANCELLED
		}

		volatile LoadState state = LoadState.PENDING;
		long timestamp;
		private Playlist playlist;

		PlaylistLoader() {
		}

		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Reads the file into this loader's playlist; a file that is not one fails with an IOException. */
		void load(Context context, String filename) throws IOException {
			this.state = LoadState.RUNNING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// openFileInput reads from the app's private files, and a missing file throws
			// FileNotFoundException, which marks the loader FAILED below.
			try (InputStream in = context.openFileInput(filename)) {
				byte[] buffer = new byte[8192];
				for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
					bytes.write(buffer, 0, n);
				}
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				JSONArray tracks = json.getJSONArray("tracks");
				// optString with a null fallback gives null for an absent key. The required keys
				// (tracks, uri, type, repeatMode, shuffleMode, currentIndex, currentPosition and
				// timestamp) throw JSONException when missing.
				PlaylistBuilder builder = new PlaylistBuilder(json.optString("id", null), json.optString("name", null));
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					// An unknown type name makes valueOf throw IllegalArgumentException, which is
					// caught below and wrapped in an IOException.
					builder.items.add(new AudioItem(track.getString("uri"), track.optString("title", null),
						track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type"))));
				}
				builder.ownerClassName = json.optString("ownerClassName", null);
				builder.description = json.optString("description", null);
				builder.author = json.optString("author", null);
				builder.version = json.optString("version", null);
				builder.date = json.optString("date", null);
				builder.category = json.optString("category", null);
				builder.repeatMode = PlaylistRepeatMode.valueOf(json.getString("repeatMode"));
				builder.shuffleMode = PlaylistShuffleMode.valueOf(json.getString("shuffleMode"));
				builder.currentIndex = json.getInt("currentIndex");
				builder.currentPosition = json.getInt("currentPosition");
				this.playlist = builder.build();
				// This is the save time in milliseconds since the epoch, as written by save.
				this.timestamp = json.getLong("timestamp");
			}
			catch (JSONException | IllegalArgumentException e) {
				this.state = LoadState.FAILED;
				throw new IOException(e);
			}
			catch (IOException e) {
				this.state = LoadState.FAILED;
				throw e;
			}
			// The state becomes DONE only if it is still RUNNING, so a state changed during the
			// read is kept.
			if (this.state == LoadState.RUNNING) {
				this.state = LoadState.DONE;
			}
		}

		Playlist createPlaylist(Context context) {
			return this.playlist;
		}

		void save(Context context, String filename) throws IOException {
			try {
				JSONArray tracks = new JSONArray();
				// The loader must already hold a playlist, from the constructor or from load,
				// because its items are read directly here.
				for (AudioItem item : this.playlist.items) {
					tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
						.put("description", item.description).put("type", item.type.name()));
				}
				// In org.json, put with a null value removes the key, so null fields are left out
				// of the file and come back as null through optString.
				JSONObject json = new JSONObject().put("timestamp", System.currentTimeMillis()).put("id", this.playlist.id)
					.put("name", this.playlist.name).put("ownerClassName", this.playlist.ownerClassName)
					.put("description", this.playlist.description).put("author", this.playlist.author)
					.put("version", this.playlist.version).put("date", this.playlist.date).put("category", this.playlist.category)
					.put("repeatMode", this.playlist.repeatMode.name()).put("shuffleMode", this.playlist.shuffleMode.name())
					.put("currentIndex", this.playlist.currentIndex).put("currentPosition", this.playlist.currentPosition)
					.put("tracks", tracks);
				try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
					out.write(json.toString().getBytes("UTF-8"));
				}
			}
			catch (JSONException e) {
				throw new IOException(e);
			}
		}

		boolean isPending() {
			return this.state == LoadState.PENDING;
		}

		boolean isRunning() {
			return this.state == LoadState.RUNNING;
		}

		boolean isFailed() {
			return this.state == LoadState.FAILED;
		}

		boolean isCancelled() {
			return this.state == LoadState.CANCELLED;
		}
	}
}
