/*
 * Main-thread step for a failed track info lookup in Audio625375: it removes the progress dialog
 * and shows a long toast; no track fields change.
 */
package com.quaderio.bird_sounds_collection;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows an error toast.
 */
final class Audio625375_TrackInfoErrorRunnable implements Runnable {
    final Audio625375 owner;

    Audio625375_TrackInfoErrorRunnable(Audio625375 activity) {
        this.owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio625375.DIALOG_PROGRESS_ID);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
