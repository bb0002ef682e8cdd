/*
 * Shows track info for a playlist item using only its own title and description, clearing the
 * artist, album, year and stream fields to empty strings.
 */
package com.quaderio.bird_sounds_collection;

    final class Audio625376_ShowTrackInfoRunnable implements Runnable {
        private final Audio625376 owner;
        private final AudioItem item;

        Audio625376_ShowTrackInfoRunnable(Audio625376 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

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
            // Views refresh only once all fields are set, before the dialog opens.
            owner.updateTrackViews();
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }
    }
