/*
 * Value type for one playlist track, holding uri, title, description, optional artist, album and
 * year, and a TrackType. The type and the uri together decide handling: isDownloadable needs a
 * FILE with an http or https uri, and isAsset needs ASSET. It moves between components as a
 * Parcelable, written and read field by field in the same order.
 */
package com.quaderio.bird_sounds_collection;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its uri is an asset name under the playlist's folder, or a URL of a
 * remote recording or a live stream.
 */
class AudioItem implements Parcelable {
	/** The token of R.array.*_track_types names the type: asset, file, stream or playlist. */
	enum TrackType {
		ASSET, FILE, STREAM, PLAYLIST;

		boolean isLiveStream() {
			return this == STREAM;
		}

		static TrackType parse(String token) {
			// Trims and upper-cases the token, so " stream " gives STREAM. The US locale keeps the
			// case mapping independent of the device language. An unknown token throws
			// IllegalArgumentException.
			return TrackType.valueOf(token.trim().toUpperCase(java.util.Locale.US));
		}
	}

	/**
	 * This is one shared instance, and isSameAs returns false whenever it is passed as the other
	 * item.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

	String uri;
	String title;
	String description;
	String artist;
	String album;
	String year;
	TrackType type;

	AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	static AudioItem empty() {
		return EMPTY;
	}

	/** A web uri, worth appending to the share text. */
	boolean isRemote() {
		return this.uri != null && (this.uri.startsWith("http://") || this.uri.startsWith("https://"));
	}

	/** A remote recording that the cache may download; a live stream is not one. */
	boolean isDownloadable() {
		return this.type == TrackType.FILE && this.isRemote();
	}

	boolean isAsset() {
		return this.type == TrackType.ASSET;
	}

	boolean isSameAs(AudioItem other) {
		// Description, artist, album and year are ignored: items match on type, uri and title
		// alone, and a null matches only a null.
		return other != null && other != EMPTY && this.type == other.type && eq(this.uri, other.uri) && eq(this.title, other.title);
	}

	static boolean areSame(AudioItem a, AudioItem b) {
		return a != null && a.isSameAs(b);
	}

	private static boolean eq(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(this.uri);
		out.writeString(this.title);
		out.writeString(this.description);
		out.writeString(this.artist);
		out.writeString(this.album);
		out.writeString(this.year);
		out.writeString(this.type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		public AudioItem createFromParcel(Parcel in) {
			// The type is read last, as writeToParcel writes it last, so null stands in until
			// then.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			// valueOf expects the exact name that type.name() wrote.
			item.type = TrackType.valueOf(in.readString());
			return item;
		}

		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
