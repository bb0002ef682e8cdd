package com.quaderio.bird_sounds_collection;

final class Audio625379$17
	implements Runnable
{
	final Audio625379 outer;
	final AudioItem item;

	Audio625379$17(Audio625379 audiox, AudioItem item1)
	{
		outer = audiox;
		item = item1;
	}

	/**
	 * Fills the same fields as the track-info listener without fetched details. Artist, album and
	 * year are cleared.
	 */
	@Override
	public final void run()
	{
		outer.removeDialog(3);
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
		outer.showDialog(2);
	}
}
