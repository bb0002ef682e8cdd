/*
 * Runs ScreenTest for index 1 with five tracks. little_owl.wav is the fifth item that
 * PlaylistManagerTest expects after expanding Audio625373's arrays.
 */
package com.quaderio.bird_sounds_collection;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio625373Test extends ScreenTest {
	int screenIndex() {
		return 1;
	}

	int tracks() {
		return 5;
	}

	String expandedAsset() {
		return "little_owl.wav";
	}
}
