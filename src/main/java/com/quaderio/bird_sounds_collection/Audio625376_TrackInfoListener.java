/*
 * On receiving track info for one playlist item, fills the owner's track fields and opens the
 * track info dialog; title and description come from the item, and artist, album and year come
 * from the info.
 */
package com.quaderio.bird_sounds_collection;

    final class Audio625376_TrackInfoListener implements TrackInfoListener {
        private final Audio625376 owner;
        private final AudioItem item;

        Audio625376_TrackInfoListener(Audio625376 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            owner.removeDialog(3);
            owner.resetLoadingState();
            owner.trackTitle = item.title;
            // A null info clears artist, album and year to empty strings, so no values from an
            // earlier track remain.
            if (info != null) {
                owner.trackArtist = info.artist;
                owner.trackAlbum = info.album;
                owner.trackYear = info.year;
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
