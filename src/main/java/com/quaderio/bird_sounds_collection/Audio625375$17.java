package com.quaderio.bird_sounds_collection;

/**
 * Shows dialog 2 with only the item's title and description. All other metadata is empty.
 */
final class Audio625375$17 implements Runnable {
    final /* synthetic */ Audio625375 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio625375$17(Audio625375 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearDialogButtons();
        // Here updateNPDForRadio runs before the fields are set, unlike the track info listener.
        this.this$0.updateNPDForRadio();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.createDialogButtons();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
