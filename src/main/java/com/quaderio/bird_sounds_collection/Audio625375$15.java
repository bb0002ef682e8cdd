package com.quaderio.bird_sounds_collection;

/**
 * Receives the download result for one track's info.
 */
final class Audio625375$15 implements DownloadManager.DownloadListener {
    final /* synthetic */ Audio625375 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio625375$15(Audio625375 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata result) {
        this.this$0.showTrackInfo(this.val$item, result);
    }

    @Override
    public final void onError(String html, int statusCode) {
        // Only status codes -3 and -1 keep the returned HTML in lastBadHtml. Other errors are
        // ignored here.
        if (statusCode == -3 || statusCode == -1) {
            this.this$0.lastBadHtml = html;
        }
    }
}
