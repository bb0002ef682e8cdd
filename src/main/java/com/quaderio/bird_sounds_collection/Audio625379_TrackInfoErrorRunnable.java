/*
 * Main-thread step for a failed track info lookup in Audio625379: it removes the get-track-info
 * dialog and shows a long error toast.
 */
package com.quaderio.bird_sounds_collection;

import android.widget.Toast;

final class Audio625379_TrackInfoErrorRunnable
	implements Runnable
{
	final Audio625379 outer;

	Audio625379_TrackInfoErrorRunnable(Audio625379 activity)
	{
		outer = activity;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(Audio625379.DIALOG_GET_TRACK_INFO_ID);
		// No track fields change.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
