/*
 * Receives tag info for one item of Audio625375 and fills the owner's track info fields. Title and
 * description come from the item, artist, album and year from the tags or empty when none came,
 * and shoutcast is always empty. It then updates the views, marks the dialog as showing and
 * refreshes the track state before the dialog opens.
 */
package com.quaderio.bird_sounds_collection;

/**
 * Swaps dialog 3 for dialog 2, showing this item's title and description.
 */
final class Audio625375_TrackInfoListener implements TrackInfoListener {
    final Audio625375 owner;
    final AudioItem item;

    Audio625375_TrackInfoListener(Audio625375 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(Audio625375.DIALOG_PROGRESS_ID);
        owner.resetLoadingState();
        owner.trackInfoTitle = item.title;
        // A null trackInfo arrives when the read failed, as AssetInfoTask returns null on a
        // runtime error; the three fields are then cleared rather than kept.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The views are updated only after every trackInfo field is set.
        owner.updateTrackViews();
        // The flag is set before refreshTrackState, so the refresh already runs with the dialog
        // marked as showing.
        owner.showingTrackInfo = true;
        owner.refreshTrackState();
        owner.showDialog(Audio625375.DIALOG_TRACK_INFO_ID);
    }
}
