/*
 * Each test creates an AppHost, collects the local broadcasts of one or more playlist managers,
 * starts those managers with action intents, and awaits the broadcast that ends each step. A
 * manager's action and broadcast names are the package plus its class name with '_' turned into
 * '.', while all extras share one PlaylistManager prefix. The first test takes one manager through
 * load, expand, save and load again. The second checks CANCEL sent before EXPAND. The third runs
 * every screen's manager against an unreadable file, a saved base playlist and an expansion, then
 * a play request to AudioService.
 */
package com.quaderio.bird_sounds_collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Loads, expands and saves a playlist through a screen's own manager, as the screen asks it to. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Audio625373_PlaylistManager's names, with '_' read as '.'.
	 */
	private static final String PREFIX = "com.quaderio.bird_sounds_collection.Audio625373.PlaylistManager.";
	private static final String EXTRA = "com.quaderio.bird_sounds_collection.PlaylistManager.extra.";
	/**
	 * Shared by each test's receiver, and last() reads the newest action in it.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();

	@Test
	public void loadExpandSaveAndLoadAgain() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AppHost host = new AppHost();
		IntentFilter filter = new IntentFilter();
		for (String result : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(PREFIX + "broadcast." + result);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				PlaylistManagerTest.this.broadcasts.add(intent);
			}
		}, filter);

		// No file exists yet, so the first load must end in PLAYLIST_NOT_LOADED with status
		// NOT_FOUND.
		app.startService(Audio625373_PlaylistManager.createLoadIntent(app, "Audio625373_playlist.json"));
		host.await(() -> this.last().endsWith("PLAYLIST_NOT_LOADED"));
		assertEquals("NOT_FOUND", this.broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));

		// A playlist built with only an id becomes the current one, and EXPAND then fills it from
		// the four Audio625373 resource arrays.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.id = "Audio625373/playlist_1";
		Audio625373_PlaylistManager.setCurrentPlaylist(builder.build());
		Intent expand = new Intent(PREFIX + "action.EXPAND", null, app, Audio625373_PlaylistManager.class);
		expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio625373_track_files);
		expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio625373_track_titles);
		expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio625373_track_descriptions);
		expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio625373_track_types);
		app.startService(expand);
		host.await(() -> this.last().endsWith("PLAYLIST_EXPANDED"));
		Playlist expanded = Audio625373_PlaylistManager.getCurrentPlaylist();
		// Expansion gives five items, with little_owl.wav at index 4.
		assertEquals(5, expanded.size());
		assertEquals("little_owl.wav", expanded.getItem(4).uri);

		// SAVE writes the current playlist to the named file in app storage.
		Intent save = new Intent(PREFIX + "action.SAVE", null, app, Audio625373_PlaylistManager.class);
		save.putExtra(EXTRA + "FILENAME", "Audio625373_playlist.json");
		app.startService(save);
		host.await(() -> this.last().endsWith("PLAYLIST_SAVED"));
		assertTrue(app.getFileStreamPath("Audio625373_playlist.json").exists());

		app.startService(Audio625373_PlaylistManager.createLoadIntent(app, "Audio625373_playlist.json"));
		host.await(() -> this.last().endsWith("PLAYLIST_LOADED"));
		Playlist loaded = Audio625373_PlaylistManager.getCurrentPlaylist();
		// The reload must be a new instance that Playlist.matches reports equal to the expanded
		// playlist.
		assertTrue(loaded != expanded && loaded.matches(expanded));
		host.stop();
	}

	@Test
	public void aCancelledExpansionEndsAsCancelled() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AppHost host = new AppHost();
		// This test uses Audio625372's manager and listens only for its ERROR broadcast.
		String prefix = "com.quaderio.bird_sounds_collection.Audio625372.PlaylistManager.";
		IntentFilter filter = new IntentFilter(prefix + "broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				PlaylistManagerTest.this.broadcasts.add(intent);
			}
		}, filter);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.id = "Audio625372/playlist_0";
		Audio625372_PlaylistManager.setCurrentPlaylist(builder.build());
		// CANCEL is queued before EXPAND, and serve delivers the two starts in that order.
		app.startService(new Intent(prefix + "action.CANCEL", null, app, Audio625372_PlaylistManager.class));
		app.startService(new Intent(prefix + "action.EXPAND", null, app, Audio625372_PlaylistManager.class));
		// After the cancelled status shows, a 200 ms sleep and another serve give late work a
		// chance to appear. The status must still be CANCELLED_EXPANDING, with exactly one ERROR
		// broadcast.
		host.await(() -> Audio625372_PlaylistManager.getStatus(app) == PlaylistStatus.CANCELLED_EXPANDING);
		Thread.sleep(200);
		host.serve();
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio625372_PlaylistManager.getStatus(app));
		assertEquals(1, this.broadcasts.size());
		host.stop();
	}

	@Test
	public void eachManagerFailsAnUnreadableFileAndHandsItsExpansionToThePlayer() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AppHost host = new AppHost();
		// The AudioService instance that AppHost created, whose playlist the play requests below
		// set.
		AudioService player = host.service(AudioService.class);
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// All six managers, in screen order.
		Class<?>[] managers = {Audio625372_PlaylistManager.class, Audio625373_PlaylistManager.class, Audio625375_PlaylistManager.class,
			Audio625376_PlaylistManager.class, Audio625378_PlaylistManager.class, Audio625379_PlaylistManager.class};
		for (Class<?> manager : managers) {
			// For example, Audio625375_PlaylistManager gives the prefix
			// com.quaderio.bird_sounds_collection.Audio625375.PlaylistManager.
			String prefix = "com.quaderio.bird_sounds_collection." + manager.getSimpleName().replace("_", ".") + ".";
			// One filter collects the load and expand results of every manager.
			filter.addAction(prefix + "broadcast.PLAYLIST_LOADED");
			filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				PlaylistManagerTest.this.broadcasts.add(intent);
			}
		}, filter);
		for (Class<?> manager : managers) {
			String prefix = "com.quaderio.bird_sounds_collection." + manager.getSimpleName().replace("_", ".") + ".";
			// base.json is overwritten with text that is not a playlist, and the load must fail
			// with status ERROR_LOADING.
			Files.write(app.getFileStreamPath("base.json").toPath(), "not a playlist".getBytes("UTF-8"));
			app.startService(new Intent(prefix + "action.LOAD", null, app, manager).putExtra(EXTRA + "FILENAME", "base.json"));
			host.await(() -> this.last().equals(prefix + "broadcast.PLAYLIST_NOT_LOADED"));
			assertEquals("ERROR_LOADING", this.broadcasts.get(this.broadcasts.size() - 1).getStringExtra(EXTRA + "STATUS"));
			// A valid playlist with the id "<manager>/base" is then saved to the same file through
			// PlaylistLoader and loaded.
			Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
			builder.id = manager.getSimpleName() + "/base";
			new Playlist.PlaylistLoader(builder.build()).save(app, "base.json");
			app.startService(new Intent(prefix + "action.LOAD", null, app, manager).putExtra(EXTRA + "FILENAME", "base.json"));
			host.await(() -> this.last().equals(prefix + "broadcast.PLAYLIST_LOADED"));
			Intent expand = new Intent(prefix + "action.EXPAND", null, app, manager);
			// Every manager expands from Audio625373's arrays, so each ends with five tracks and
			// little_owl.wav at index 4.
			expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio625373_track_files);
			expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio625373_track_titles);
			expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio625373_track_descriptions);
			expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio625373_track_types);
			app.startService(expand);
			host.await(() -> this.last().equals(prefix + "broadcast.PLAYLIST_EXPANDED"));
			// a finished download's autoplay asks for the playlist by id, with no load to wait for
			app.startService(new Intent(player.getPlayAction(), null, app, AudioService.class)
				.putExtra("com.quaderio.bird_sounds_collection.extra.PLAYLIST_ID", builder.id)
				.putExtra("com.quaderio.bird_sounds_collection.extra.TRACK_INDEX", 4));
			// A single serve delivers the play start. The player must then hold that playlist at
			// full size, positioned on track 4.
			host.serve();
			assertEquals(builder.id, player.getPlaylist().id);
			assertEquals(5, player.getPlaylist().size());
			assertEquals("little_owl.wav", player.getCurrentItem().uri);
		}
		host.stop();
	}

	private String last() {
		// Gives an empty string before anything arrives, so the endsWith and equals checks inside
		// await return false instead of throwing.
		return this.broadcasts.isEmpty() ? "" : this.broadcasts.get(this.broadcasts.size() - 1).getAction();
	}
}
