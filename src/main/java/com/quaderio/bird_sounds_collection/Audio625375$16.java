package com.quaderio.bird_sounds_collection;

/**
 * Swaps dialog 3 for dialog 2, showing this item's title and description.
 */
final class Audio625375$16 implements TrackInfoListener {
    final /* synthetic */ Audio625375 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio625375$16(Audio625375 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.clearDialogButtons();
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // Buttons are rebuilt only after every trackInfo field is set.
        this.this$0.createDialogButtons();
        this.this$0.showingTrackInfo = true;
        this.this$0.updateNPDForRadio();
        this.this$0.showDialog(2);
    }
}
