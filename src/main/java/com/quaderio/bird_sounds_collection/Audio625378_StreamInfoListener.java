/*
 * DownloadManager callback bound to one item of Audio625378. A result is passed with that item to
 * the owner's showTrackInfo. An error only leaves its text in lastBadHtml for codes -3 and -1,
 * where the owner can read it later.
 */
package com.quaderio.bird_sounds_collection;

/**
 * A download listener that shows the track info of an item.
 */
final class Audio625378_StreamInfoListener implements DownloadManager.DownloadListener {

    /** Back pointer to the activity. */
    final Audio625378 owner;
    /** Item whose track info is shown. */
    final AudioItem item;

    Audio625378_StreamInfoListener(Audio625378 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    /**
     * Called with the download result; shows the track info.
     */
    @Override
    public final void onResult(TrackMetadata result) {
        // The item given to the constructor is shown together with the download result.
        owner.showTrackInfo(item, result);
    }

    /**
     * Keeps the text of the error for error codes -3 and -1.
     */
    @Override
    public final void onError(String text, int code) {
        // Only codes -3 and -1 keep the text in lastBadHtml; other error codes are ignored.
        if (code == -3 || code == -1) {
            // A later error with one of these codes overwrites the text kept from an earlier one.
            owner.lastBadHtml = text;
        }
    }
}
