/*
 * Runs ScreenTest for screen index 5, the last entry, with five tracks, where robin_79.wav is the
 * expanded asset.
 */
package com.quaderio.bird_sounds_collection;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio625379Test extends ScreenTest {
	int screenIndex() {
		return 5;
	}

	int tracks() {
		return 5;
	}

	String expandedAsset() {
		return "robin_79.wav";
	}
}
