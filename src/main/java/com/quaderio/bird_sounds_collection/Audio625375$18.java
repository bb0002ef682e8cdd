package com.quaderio.bird_sounds_collection;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows an error toast.
 */
final class Audio625375$18 implements Runnable {
    final /* synthetic */ Audio625375 this$0;

    Audio625375$18(Audio625375 activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1)
                .show();
    }
}
