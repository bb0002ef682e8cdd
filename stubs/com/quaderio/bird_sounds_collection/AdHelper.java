/*
 * Stand-in for the ad service, which is an outside service and is not rebuilt here: it shows no
 * ad and fetches nothing, so that the screens' ad calls run.
 */
package com.quaderio.bird_sounds_collection;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdHelper {
	private AdHelper() {
	}

	static void loadAd(Activity activity, LinearLayout container) {
	}

	static void resetAdState() {
	}
}
