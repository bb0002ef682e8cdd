/*
 * Two static lookups: the default id is always R.string.app_name whatever the context, and getText
 * resolves any string id through the given context.
 */
package com.quaderio.bird_sounds_collection;

import android.content.Context;

/** The text shared when nothing is playing: "listening to" the app's name. */
final class ListeningTextHelper {
	private ListeningTextHelper() {
	}

	static int getDefaultId(Context context) {
		return R.string.app_name;
	}

	/** The %s of R.string.listening_to. */
	static String getText(Context context, int id) {
		return context.getString(id);
	}
}
