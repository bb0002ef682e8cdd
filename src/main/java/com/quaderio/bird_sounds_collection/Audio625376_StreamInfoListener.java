/*
 * Passes downloaded stream metadata for one item to the owner's showTrackInfo.
 */
package com.quaderio.bird_sounds_collection;

    final class Audio625376_StreamInfoListener implements DownloadManager.DownloadListener {
        private final Audio625376 owner;
        private final AudioItem item;

        Audio625376_StreamInfoListener(Audio625376 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onResult(TrackMetadata shoutcastInfo) {
            owner.showTrackInfo(item, shoutcastInfo);
        }

        @Override
        public final void onError(String errorHtml, int responseCode) {
            // Only codes -3 and -1 store the HTML on the owner; any other code is ignored, leaving
            // lastErrorHtml unchanged.
            switch (responseCode) {
                case -3:
                case -1:
                    owner.lastErrorHtml = errorHtml;
                    break;
            }
        }
    }
