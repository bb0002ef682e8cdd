package com.quaderio.bird_sounds_collection;

/**
 * An enum whose only constant is STREAM.
 */
enum PlayerType {
	STREAM
}
