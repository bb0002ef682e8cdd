/*
 * DownloadManager callback bound to one item of Audio625379; it routes results and errors back to
 * the owning activity.
 */
package com.quaderio.bird_sounds_collection;

/**
 * Passes a finished download to showTrackInfo along with the item captured at creation.
 */
final class Audio625379_StreamInfoListener
	implements DownloadManager.DownloadListener
{
	final Audio625379 outer;
	final AudioItem item;

	Audio625379_StreamInfoListener(Audio625379 activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onResult(TrackMetadata downloadResult)
	{
		// showTrackInfo gets both the captured item and the download result; this listener keeps
		// no state of its own.
		outer.showTrackInfo(item, downloadResult);
	}

	@Override
	public final void onError(String html, int statusCode)
	{
		// Only status codes -3 and -1 keep the text; other codes are ignored.
		if (statusCode == -3 || statusCode == -1)
			outer.lastBadHtml = html;
	}
}
