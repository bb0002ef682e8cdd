/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string on the owner.
 */
package com.quaderio.bird_sounds_collection;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable
implements Runnable {

    final Audio625373 owner;

    UnableToGetTrackInfoRunnable(Audio625373 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
             .show();
    }

}
