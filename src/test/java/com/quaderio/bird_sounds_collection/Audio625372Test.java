/*
 * Runs ScreenTest for screen index 0, the first of MainActivity's six entries, with four tracks
 * and no expanded asset.
 */
package com.quaderio.bird_sounds_collection;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio625372Test extends ScreenTest {
	int screenIndex() {
		return 0;
	}

	int tracks() {
		return 4;
	}

	String expandedAsset() {
		return null;
	}
}
