/*
 * Receives tag info for one item of Audio625379, moves it into the owner's track fields and swaps
 * the get-track-info dialog for the track info dialog.
 */
package com.quaderio.bird_sounds_collection;

final class Audio625379_TrackInfoListener
	implements TrackInfoListener
{
	final Audio625379 outer;
	final AudioItem item;

	Audio625379_TrackInfoListener(Audio625379 activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	/**
	 * A null trackInfo clears artist, album and year so values from an earlier track are not
	 * shown. Title and description always come from the item.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		outer.removeDialog(Audio625379.DIALOG_GET_TRACK_INFO_ID);
		outer.resetLoadingState();
		outer.trackTitle = item.title;
		if (trackInfo != null)
		{
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackYear = trackInfo.year;
		} else
		{
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		outer.updateTrackViews();
		// The flag is set before refreshTrackState and showDialog, so both run with the dialog
		// marked as showing.
		outer.showingTrackInfo = true;
		outer.refreshTrackState();
		outer.showDialog(Audio625379.DIALOG_TRACK_INFO_ID);
	}
}
