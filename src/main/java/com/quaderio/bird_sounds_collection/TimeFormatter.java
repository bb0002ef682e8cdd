/*
 * Turns a millisecond position into minutes-and-seconds text.
 */
package com.quaderio.bird_sounds_collection;

import java.util.Locale;

final class TimeFormatter {
	private TimeFormatter() {
	}

	/** "m:ss", for example 75000 ms gives "1:15". */
	static String format(int millis) {
		// Negative input is clamped to 0 and gives "0:00". Part seconds are dropped, so 1999 ms
		// gives "0:01", and minutes never roll into hours, so 3600000 ms gives "60:00".
		int seconds = Math.max(millis, 0) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
