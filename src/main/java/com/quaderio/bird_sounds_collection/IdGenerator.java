/*
 * Hands out increasing ints starting at 1 from an atomic counter, so concurrent callers never get
 * the same value.
 */
package com.quaderio.bird_sounds_collection;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, one new code a call. */
final class IdGenerator {
	private static final AtomicInteger NEXT = new AtomicInteger(1);

	private IdGenerator() {
	}

	static int nextId() {
		return NEXT.getAndIncrement();
	}
}
