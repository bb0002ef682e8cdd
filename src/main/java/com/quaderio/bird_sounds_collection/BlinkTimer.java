/*
 * Keeps the Runnable passed to its constructor in one final field.
 */
package com.quaderio.bird_sounds_collection;

/** Holds the task that blinks the time label; the screens create it and never start it. */
class BlinkTimer {
	final Runnable task;

	BlinkTimer(Runnable task) {
		this.task = task;
	}
}
