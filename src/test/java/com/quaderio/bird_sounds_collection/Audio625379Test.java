package com.quaderio.bird_sounds_collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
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

	@Test
	public void theListExpandsItsPlaylistEntryAndRefreshExpandsItAgain() throws Exception {
		assertEquals("robin_79.wav", this.asset(4));
		assertTrue(this.activity.getFileStreamPath("Audio625379_playlist.json").exists());
		this.activity.getFileStreamPath("Audio625379_playlist.json").delete();
		this.activity.onOptionsItemSelected(this.optionsMenu().findItem(R.id.refresh));
		this.await(() -> this.activity.getFileStreamPath("Audio625379_playlist.json").exists());
		this.await(() -> ((RecyclerView)this.activity.findViewById(R.id.recycler)).getAdapter().getItemCount() == 5);
	}
}
