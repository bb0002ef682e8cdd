/*
 * Main-thread step for Audio625379 that swaps the get-track-info dialog for the track info dialog,
 * using only the item's title and description. It clears the loading state and refreshes the track
 * state before the fields are set, then updates the views and marks the dialog as showing.
 */
package com.quaderio.bird_sounds_collection;

final class Audio625379_ShowTrackInfoRunnable
	implements Runnable
{
	final Audio625379 outer;
	final AudioItem item;

	Audio625379_ShowTrackInfoRunnable(Audio625379 activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	/**
	 * Fills the same fields as the track-info listener without fetched details. Artist, album and
	 * year are cleared.
	 */
	@Override
	public final void run()
	{
		outer.removeDialog(Audio625379.DIALOG_GET_TRACK_INFO_ID);
		outer.resetLoadingState();
		outer.refreshTrackState();
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		outer.updateTrackViews();
		outer.showingTrackInfo = true;
		outer.showDialog(Audio625379.DIALOG_TRACK_INFO_ID);
	}
}
