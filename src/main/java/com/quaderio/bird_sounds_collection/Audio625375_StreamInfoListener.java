/*
 * DownloadManager callback for one item of Audio625375. A result goes with that item to
 * showTrackInfo; an error only keeps the returned HTML for statuses -3 and -1.
 */
package com.quaderio.bird_sounds_collection;

/**
 * Receives the download result for one track's info.
 */
final class Audio625375_StreamInfoListener implements DownloadManager.DownloadListener {
    final Audio625375 owner;
    final AudioItem item;

    Audio625375_StreamInfoListener(Audio625375 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata result) {
        // The item is the one captured at construction, so a late result still names the track it
        // was asked for.
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int statusCode) {
        // Only status codes -3 and -1 keep the returned HTML in lastBadHtml. Other errors are
        // ignored here.
        if (statusCode == -3 || statusCode == -1) {
            owner.lastBadHtml = html;
        }
    }
}
