/*
 * Callback for tag results. onError has an empty default, so an implementer needs only
 * onTrackInfo.
 */
package com.quaderio.bird_sounds_collection;

/** Receives the tags a track-info task read, on the main thread. */
interface TrackInfoListener {
	void onTrackInfo(TrackInfo info);

	default void onError(String message) {
	}
}
