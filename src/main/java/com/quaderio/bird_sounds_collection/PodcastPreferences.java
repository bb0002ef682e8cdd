/*
 * Gives the player type to use: the context is not read, and STREAM is always returned.
 */
package com.quaderio.bird_sounds_collection;

import android.content.Context;

final class PodcastPreferences {
	private PodcastPreferences() {
	}

	/** The one player this app has. */
	static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
