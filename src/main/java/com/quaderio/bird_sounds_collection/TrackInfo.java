/*
 * Holds four text tags, each starting as an empty string rather than null.
 */
package com.quaderio.bird_sounds_collection;

/** The tags of a recording. */
class TrackInfo {
	String title = "";
	String artist = "";
	String album = "";
	String year = "";
}
