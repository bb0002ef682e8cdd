package com.quaderio.bird_sounds_collection;

/**
 * Passes a finished download to showTrackInfo along with the item captured at creation.
 */
final class Audio625379$15
	implements DownloadManager.DownloadListener
{
	final Audio625379 outer;
	final AudioItem item;

	Audio625379$15(Audio625379 audiox, AudioItem item1)
	{
		outer = audiox;
		item = item1;
	}

	@Override
	public final void onResult(TrackMetadata downloadResult)
	{
		outer.showTrackInfo(item, downloadResult);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only status codes -3 and -1 keep the text; other codes are ignored.
		if (i == -3 || i == -1)
			outer.lastBadHtml = s;
	}
}
