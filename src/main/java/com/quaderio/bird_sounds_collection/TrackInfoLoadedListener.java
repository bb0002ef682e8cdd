/*
 * Fills the owner's track fields from one AudioItem and its TrackInfo, then updates the views,
 * refreshes track state and shows dialog 2 after removing dialog 3.
 */
package com.quaderio.bird_sounds_collection;

final class TrackInfoLoadedListener
implements TrackInfoListener {

    final Audio625373 owner;
    final AudioItem item;

    TrackInfoLoadedListener(Audio625373 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.resetLoadingState();
        owner.trackTitle = item.title;
        // A null TrackInfo still shows the dialog, with empty artist, album and year and the
        // item's own title and description.
        if (trackInfo != null) {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackYear = trackInfo.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.updateTrackViews();
        owner.showingTrackInfo = true;
        owner.refreshTrackState();
        owner.showDialog(2);
    }

}
