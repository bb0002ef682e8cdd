/*
 * Main-thread step for Audio625375 that replaces the progress dialog with the track info dialog
 * when only the item's own text is known. It clears the loading state, takes the title and
 * description from the item and empties the other info fields. It then updates the views and marks
 * the dialog as showing.
 */
package com.quaderio.bird_sounds_collection;

/**
 * Shows dialog 2 with only the item's title and description. All other metadata is empty.
 */
final class Audio625375_ShowTrackInfoRunnable implements Runnable {
    final Audio625375 owner;
    final AudioItem item;

    Audio625375_ShowTrackInfoRunnable(Audio625375 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio625375.DIALOG_PROGRESS_ID);
        owner.resetLoadingState();
        // Here refreshTrackState runs before the fields are set, unlike the track info listener.
        owner.refreshTrackState();
        owner.trackInfoTitle = item.title;
        // The emptied fields keep an earlier track's artist, album, year and shoutcast off the
        // dialog.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackViews();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio625375.DIALOG_TRACK_INFO_ID);
    }
}
