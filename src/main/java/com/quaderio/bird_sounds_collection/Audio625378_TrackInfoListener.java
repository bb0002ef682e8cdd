/*
 * Receives tag info for one item of Audio625378 and fills the owner's track fields. Title and
 * description come from the item, artist, album and year from the tags, and shoutcast is left
 * empty. Unlike Audio625378_ShowTrackInfoRunnable, it refreshes the track state only after the
 * fields and views are set, just before dialog 2 opens.
 */
package com.quaderio.bird_sounds_collection;

/**
 * Shows the track info dialog once the track info has been looked up.
 */
final class Audio625378_TrackInfoListener implements TrackInfoListener {
    
    /** Back pointer to the activity. */
    final Audio625378 owner;
    /** Item whose track info is shown. */
    final AudioItem item;

    Audio625378_TrackInfoListener(Audio625378 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown further down.
        owner.removeDialog(3);
        owner.resetLoadingState();
        owner.trackTitle = item.title;
        // With no track info, the artist, album and year are set to empty strings so that none of
        // them is left over from an earlier item.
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
        // All the track fields are set before the view is prepared and before the dialog is shown.
        owner.updateTrackViews();

        // The flag is set before refreshTrackState, so the refresh runs with the dialog already
        // marked as showing.
        owner.showingTrackInfo = true;
        owner.refreshTrackState();
        owner.showDialog(2);

    }
}
