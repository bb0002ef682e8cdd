/*
 * Main-thread step for Audio625378 that replaces dialog 3 with dialog 2 when only the item's own
 * title and description are known. Artist, album, year and shoutcast are emptied so that no
 * earlier track's values remain on the dialog.
 */
package com.quaderio.bird_sounds_collection;

/**
 * Shows the track info dialog with only the title and description
 * of the AudioItem.
 */
final class Audio625378_ShowTrackInfoRunnable implements Runnable {

    /** Back pointer to the activity. */
    final Audio625378 owner;
    /** Item whose track info is shown. */
    final AudioItem item;

    Audio625378_ShowTrackInfoRunnable(Audio625378 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // The display is updated here, before the fields of this item are set.
        owner.resetLoadingState();
        owner.refreshTrackState();
        // Only the title and description come from the item; the other fields are left empty.
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.updateTrackViews();

        // The flag is set only after updateTrackViews, once every field holds this item's values.
        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }
}
