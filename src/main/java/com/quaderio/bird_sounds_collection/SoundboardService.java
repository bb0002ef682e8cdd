/*
 * Reuses the AudioService player and changes only the prefix from which its transport action names
 * are built.
 */
package com.quaderio.bird_sounds_collection;

/** The player the soundboard screens bind; its transport actions are its own. */
public class SoundboardService extends AudioService {
	String getActionPrefix() {
		return "com.quaderio.bird_sounds_collection.soundboard.action.";
	}
}
