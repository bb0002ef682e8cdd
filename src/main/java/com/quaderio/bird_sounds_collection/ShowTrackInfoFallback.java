package com.quaderio.bird_sounds_collection;

final class ShowTrackInfoFallback
implements Runnable {

    final Audio625373 owner;
    final AudioItem item;

    ShowTrackInfoFallback(Audio625373 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    /**
     * Sets the same fields as TrackInfoLoadedListener with no track info. Here, though,
     * refreshTrackState runs before the fields are filled rather than after.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetLoadingState();
        owner.refreshTrackState();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.updateTrackViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
