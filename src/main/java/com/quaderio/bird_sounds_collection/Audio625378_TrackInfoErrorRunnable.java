/*
 * Failure step for a track info lookup in Audio625378: it removes dialog 3 and shows a long toast,
 * and none of the owner's track fields change.
 */
package com.quaderio.bird_sounds_collection;

import android.widget.Toast;

/**
 * Tells the user that no track info could be found.
 */
final class Audio625378_TrackInfoErrorRunnable implements Runnable {

    /** Back pointer to the activity. */
    final Audio625378 owner;

    Audio625378_TrackInfoErrorRunnable(Audio625378 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        // Toast.makeText needs a thread with a Looper, so this must run on the main thread.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

    }
}
