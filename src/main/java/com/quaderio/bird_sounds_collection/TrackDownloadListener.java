/*
 * Relays one DownloadManager outcome for a single track to the owning Audio625373.
 */
package com.quaderio.bird_sounds_collection;

final class TrackDownloadListener
implements DownloadManager.DownloadListener {

    final Audio625373 owner;
    final AudioItem item;

    TrackDownloadListener(Audio625373 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata trackMetadata) {
        owner.showTrackInfo(item, trackMetadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the returned HTML in lastBadHtml; every other code is
        // ignored.
        if (errorCode == -3 || 
            errorCode == -1) {
            owner.lastBadHtml = html;
        }
    }

}
