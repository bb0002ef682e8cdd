/*
 * Carries stream figures, all zero with an empty title by default. empty() always returns the same
 * shared instance, so any change to its fields would reach every caller.
 */
package com.quaderio.bird_sounds_collection;

/** The figures of a SHOUTcast status page; empty() is the one instance that holds none. */
class TrackMetadata {
	private static final TrackMetadata EMPTY = new TrackMetadata();

	int status;
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	int bitrate;
	String streamTitle = "";

	static TrackMetadata empty() {
		return EMPTY;
	}

	/**
	 * Returns "" rather than null, even if streamTitle was set to null.
	 */
	String getStreamTitle() {
		return this.streamTitle == null ? "" : this.streamTitle;
	}
}
