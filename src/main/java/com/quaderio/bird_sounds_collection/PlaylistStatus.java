/*
 * Names the steps of a playlist manager's load, expand and save runs, with the possible outcome of
 * each.
 */
package com.quaderio.bird_sounds_collection;

/** What a playlist manager last did; persisted by name. */
enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED, ERROR_EXPANDING,
	CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
