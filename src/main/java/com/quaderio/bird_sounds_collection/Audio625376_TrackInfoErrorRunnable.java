/*
 * Closes the owner's dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.quaderio.bird_sounds_collection;

import android.widget.Toast;

    final class Audio625376_TrackInfoErrorRunnable implements Runnable {
        private final Audio625376 owner;

        Audio625376_TrackInfoErrorRunnable(Audio625376 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            // The owner serves as the Context for the toast.
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
