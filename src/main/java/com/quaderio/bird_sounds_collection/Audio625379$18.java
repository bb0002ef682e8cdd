package com.quaderio.bird_sounds_collection;

import android.widget.Toast;

final class Audio625379$18
	implements Runnable
{
	final Audio625379 outer;

	Audio625379$18(Audio625379 audiox)
	{
		outer = audiox;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// Duration 1 equals Toast.LENGTH_LONG. No track fields change.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
