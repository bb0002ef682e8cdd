package com.quaderio.bird_sounds_collection;

import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio625378Test extends ScreenTest {
	int screenIndex() {
		return 4;
	}

	int tracks() {
		return 4;
	}

	@Test
	public void refreshIsAbsentForAPlaylistThatDoesNotExpand() {
		assertNull(this.optionsMenu().findItem(R.id.refresh));
	}
}
