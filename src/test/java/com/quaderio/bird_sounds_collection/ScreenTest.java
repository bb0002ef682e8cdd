/*
 * Drives one soundboard screen through Robolectric the way a user would, so that each concrete
 * subclass only has to say which launcher row opens its screen and what that screen lists. Before
 * each test, `launch` opens the launcher, clicks the screen's row and builds the activity from the
 * intent that click started. Every action then goes through a helper that clicks, and it is
 * followed by `host.serve()`, so whatever the action handed to AppHost has run before the test
 * asserts. The fixture gives every media source a 1000 ms duration, so the tests' 1500 ms idles
 * always run past a track's end. The tests assume a fixed row layout: row 0 is a bundled sound,
 * row 2 is the remote recording and row 3 is the live stream.
 */
package com.quaderio.bird_sounds_collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import android.app.Activity;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.os.Environment;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Opens a soundboard screen from the launcher, with the system's part done by AppHost, and
 * drives it as a user would: rows, buttons and context menus.
 */
abstract class ScreenTest {
	AppHost host;
	ActivityController<? extends Activity> controller;
	Activity activity;
	private MainActivity launcher;

	@Before
	public void launch() throws Exception {
		// MediaInfo(1000, 0) makes every source 1000 ms long with no preparation delay, so
		// playback starts at once and ends after exactly one second of looper time.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Sources opened from an asset file descriptor are keyed as "asset@" plus their start
		// offset. This is why trackInfoOfABundledSound can register tags under that same key.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// Code that checks external storage sees it as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		this.host = new AppHost();
		this.launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		MainActivity launcher = this.launcher;
		// The launcher's content root has to be a ListView, or this cast fails.
		ListView list = (ListView)((android.view.ViewGroup)launcher.findViewById(android.R.id.content)).getChildAt(0);
		shadowOf(list).performItemClick(this.screenIndex());
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		// The screen is built from the class named in the started intent, and it receives that
		// intent, so it gets any extras the launcher set.
		this.controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		this.activity = this.controller.get();
		RecyclerView recycler = (RecyclerView)this.activity.findViewById(R.id.recycler);
		// The list is checked only after setup, so this polls until an adapter exists and holds
		// exactly tracks() rows. A playlist entry therefore has to be expanded before any test
		// runs.
		this.await(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == this.tracks());
	}

	@After
	public void close() {
		// Some tests destroy the screen themselves, and destroying it a second time would fail, so
		// teardown skips the lifecycle calls in that case.
		if (!this.activity.isDestroyed()) {
			this.controller.pause().stop().destroy();
		}
		this.launcher.finish();
		this.host.stop();
		// Static media state (providers, queued exceptions, registered metadata, the fd transform)
		// would otherwise leak into the next test.
		ShadowMediaPlayer.resetStaticState();
		DataSource.reset();
	}

	/**
	 * The launcher list position that opens this subclass's screen.
	 */
	abstract int screenIndex();

	/** The rows the screen lists: its tracks, with a playlist entry expanded. */
	abstract int tracks();

	/** The bundled sound the screen's playlist entry adds as its last row, or null without one. */
	abstract String expandedAsset();

	AudioItem playlistItem(int position) {
		return ((PlaylistAdapter)((RecyclerView)this.activity.findViewById(R.id.recycler)).getAdapter()).getItem(position);
	}

	String title(int position) {
		return this.playlistItem(position).title;
	}

	String asset(int position) {
		return this.playlistItem(position).uri;
	}

	/**
	 * Row 2 is taken to be the remote recording; the download tests and
	 * onlyTheRemoteRecordingOffersDownloads depend on this order.
	 */
	String recording() {
		return this.playlistItem(2).uri;
	}

	<S extends android.app.Service> S service(Class<S> type) {
		return this.host.service(type);
	}

	View row(int position) {
		RecyclerView recycler = (RecyclerView)this.activity.findViewById(R.id.recycler);
		// Measuring and laying out at a fixed 480×800 makes the RecyclerView bind its visible
		// holders. A position that doesn't fit in that area has no holder, and `.itemView` then
		// throws a NullPointerException.
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 800);
		return recycler.findViewHolderForAdapterPosition(position).itemView;
	}

	String rowState(int position) {
		return ((TextView)this.row(position).findViewById(R.id.state)).getText().toString();
	}

	void tap(int position) {
		this.row(position).performClick();
		this.host.serve();
	}

	void click(int viewId) {
		this.activity.findViewById(viewId).performClick();
		this.host.serve();
	}

	/** Long-presses a row and chooses the item of a context-menu group. */
	void choose(int position, int group) {
		// The builder collects whatever the row's context-menu listener adds. The first item of
		// the requested group is the one handed to the activity, as though it had been tapped.
		ContextMenu menu = new ContextMenuBuilder(this.activity);
		this.row(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getGroupId() == group) {
				this.activity.onContextItemSelected(item);
				this.host.serve();
				return;
			}
		}
		throw new AssertionError("no item of group " + group + " on row " + position);
	}

	/** The options menu as the action bar builds it. */
	Menu optionsMenu() {
		// onCreateOptionsMenu runs before onPrepareOptionsMenu, as on a device, so items that
		// depend on state (checked repeat mode, refresh) are set up as the user would see them.
		Menu menu = new MenuBuilder(this.activity);
		this.activity.onCreateOptionsMenu(menu);
		this.activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	boolean hasGroup(int position, int group) {
		ContextMenu menu = new ContextMenuBuilder(this.activity);
		this.row(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				return true;
			}
		}
		return false;
	}

	void await(Callable<Boolean> condition) throws Exception {
		this.host.await(condition);
	}

	@Test
	public void listsItsTracks() {
		android.content.res.Resources res = this.activity.getResources();
		// The titles come from a string-array named after the screen class, for example
		// "Audio625373_track_titles" for Audio625373.
		String[] titles = res.getStringArray(res.getIdentifier(this.activity.getClass().getSimpleName() + "_track_titles", "array", this.activity.getPackageName()));
		assertEquals(this.tracks(), ((RecyclerView)this.activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
		for (int i = 0; i < this.tracks(); i++) {
			// a playlist entry, the last, is expanded into its file's track, titled by its file name
			String title = this.expandedAsset() != null && i == this.tracks() - 1 ? this.expandedAsset().replace(".wav", "") : titles[i];
			assertEquals(title, ((TextView)this.row(i).findViewById(R.id.title)).getText().toString());
		}
	}

	@Test
	public void aTapPlaysTheTrackAndTheRowShowsIt() {
		this.tap(1);
		SoundboardService service = this.service(SoundboardService.class);
		assertTrue(service.isPlaying());
		assertEquals(this.title(1), service.getNowPlayingText());
		assertEquals(this.activity.getString(R.string.track_current), this.rowState(1));
		// The foreground notification's content intent must reopen this same screen and mark it
		// with fromNotification=true.
		Intent reopen = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
		assertEquals(this.activity.getClass().getName(), reopen.getComponent().getClassName());
		assertTrue(reopen.getBooleanExtra("fromNotification", false));
	}

	@Test
	public void transportButtonsActOnTheService() {
		SoundboardService service = this.service(SoundboardService.class);
		// Pressing play with nothing tapped starts row 0. next and prev then move one row at a
		// time, from 0 to 1 and back to 0.
		this.click(R.id.play);
		assertTrue(service.isPlaying());
		assertEquals(this.title(0), service.getCurrentItem().title);
		this.click(R.id.pause);
		assertTrue(service.isPaused());
		this.click(R.id.play);
		assertTrue(service.isPlaying());
		this.click(R.id.next);
		assertEquals(this.title(1), service.getCurrentItem().title);
		this.click(R.id.prev);
		assertEquals(this.title(0), service.getCurrentItem().title);
		this.click(R.id.stop);
		assertTrue(service.isStopped());
	}

	@Test
	public void repeatOneReplaysTheTrackAtItsEndAlsoWhenTheScreenIsOpenedAgain() throws Exception {
		// The repeat indicator switches to ONE_TRACK and confirms with a toast.
		this.click(R.id.indicator_repeat);
		assertEquals(this.activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		// On the second pass the screen is torn down and opened again, so the mode has to come
		// back from whatever the screen saved rather than from the old activity.
		for (boolean reopened : new boolean[] {false, true}) {
			if (reopened) {
				this.close();
				this.launch();
			}
			this.tap(0);
			// Because 1500 ms is past the 1000 ms end, the service is still playing only if it
			// restarted the track.
			shadowOf(Looper.getMainLooper()).idleFor(1500, TimeUnit.MILLISECONDS);
			assertTrue(this.service(SoundboardService.class).isPlaying());
			assertEquals(Playlist.PlaylistRepeatMode.ONE_TRACK, this.service(SoundboardService.class).getRepeatMode());
		}
	}

	@Test
	public void withoutRepeatTheTrackStopsAtItsEnd() {
		this.tap(0);
		// With no repeat mode, the end of the track is reached within the 1500 ms and the service
		// ends up stopped.
		shadowOf(Looper.getMainLooper()).idleFor(1500, TimeUnit.MILLISECONDS);
		assertTrue(this.service(SoundboardService.class).isStopped());
	}

	@Test
	public void aFailingSourceShowsTheErrorAsStatus() {
		// The exception is keyed on the recording's data source, so preparing row 2 throws, and
		// its message has to appear in the title view.
		ShadowMediaPlayer.addException(DataSource.toDataSource(this.recording()), new IOException("unreachable"));
		this.tap(2);
		assertEquals("unreachable", ((TextView)this.activity.findViewById(R.id.track_title)).getText().toString());
	}

	@Test
	public void theRepeatSubmenuKeepsTheMode() {
		this.activity.onOptionsItemSelected(this.optionsMenu().findItem(R.id.repeat_mode_all));
		Menu menu = this.optionsMenu();
		assertTrue(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_all).isChecked());
		// The chosen mode is stored under REPEAT_MODE in the preferences file that is named in the
		// code.
		assertEquals("ALL_TRACKS", this.activity.getSharedPreferences("com.quaderio.bird_sounds_collection.SoundBoardActivity", 0).getString("REPEAT_MODE", null));
		SoundboardService service = this.service(SoundboardService.class);
		// For example, with 5 rows: tap row 3, which ends at 1000 ms, when row 4 starts. After
		// 1500 ms row 4 is current, and it ends at 2000 ms. By the 2500 ms mark ALL_TRACKS has
		// wrapped back to row 0, which is playing.
		this.tap(this.tracks() - 2);
		shadowOf(Looper.getMainLooper()).idleFor(1500, TimeUnit.MILLISECONDS);
		assertEquals(this.title(this.tracks() - 1), service.getCurrentItem().title);
		shadowOf(Looper.getMainLooper()).idleFor(1000, TimeUnit.MILLISECONDS);
		assertTrue(service.isPlaying());
		assertEquals(this.title(0), service.getCurrentItem().title);
	}

	@Test
	public void theOptionsMenuSharesAndStops() {
		// The menu is built once, before the tap, and its items are reused for both selections.
		Menu menu = this.optionsMenu();
		this.tap(0);
		this.activity.onOptionsItemSelected(menu.findItem(R.id.share));
		Intent share = shadowOf(this.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(this.title(0)));
		this.activity.onOptionsItemSelected(menu.findItem(R.id.stop));
		this.host.serve();
		assertTrue(this.service(SoundboardService.class).isStopped());
	}

	@Test
	public void refreshExpandsThePlaylistAgainWhereItHasAPlaylistEntry() throws Exception {
		MenuItem refresh = this.optionsMenu().findItem(R.id.refresh);
		// Screens without a playlist entry have no refresh item at all.
		if (this.expandedAsset() == null) {
			assertNull(refresh);
			return;
		}
		assertEquals(this.expandedAsset(), this.asset(this.tracks() - 1));
		// The expanded playlist is saved as `<ScreenClass>_playlist.json` in the app's files
		// directory. Deleting it and refreshing checks that the expansion runs again, rewrites the
		// file and leaves tracks() rows.
		File saved = this.activity.getFileStreamPath(this.activity.getClass().getSimpleName() + "_playlist.json");
		assertTrue(saved.exists());
		saved.delete();
		this.activity.onOptionsItemSelected(refresh);
		this.await(saved::exists);
		this.await(() -> ((RecyclerView)this.activity.findViewById(R.id.recycler)).getAdapter().getItemCount() == this.tracks());
	}

	@Test
	public void leavingTheScreenStopsPlayback() {
		this.tap(0);
		this.controller.pause().stop().destroy();
		// Serving after destroy lets the stop that the teardown issued reach the service.
		this.host.serve();
		assertTrue(this.service(SoundboardService.class).isStopped());
	}

	@Test
	public void theContextMenuSetsARingtoneANotificationSoundAndAnAlarm() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// A GSM phone type makes the ringtone item (group 1) available, as
		// withoutTelephonyNoRingtoneIsOffered shows.
		shadowOf((TelephonyManager)this.activity.getSystemService("phone")).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		// Group g maps to types[g-1]: group 1 is the ringtone, group 2 the notification sound and
		// group 3 the alarm.
		for (int group = 1; group <= 3; group++) {
			int type = types[group - 1];
			this.choose(0, group);
			this.await(() -> RingtoneManager.getActualDefaultRingtoneUri(this.activity, type) != null);
			android.net.Uri sound = RingtoneManager.getActualDefaultRingtoneUri(this.activity, type);
			// The stored sound's available byte count must equal the asset's length, so the whole
			// bundled file must have been copied.
			assertEquals(this.activity.getAssets().openFd(this.asset(0)).getLength(), this.activity.getContentResolver().openInputStream(sound).available());
		}
	}

	@Test
	public void withoutWriteSettingsTheFlowGoesThroughTheSettingsScreen() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowAppOpsManager appOps = shadowOf((AppOpsManager)this.activity.getSystemService(Context.APP_OPS_SERVICE));
		// MODE_ERRORED takes away the WRITE_SETTINGS op, so choosing the notification sound (group
		// 2) first asks the user through a dialog.
		appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), this.activity.getPackageName(), AppOpsManager.MODE_ERRORED);
		this.choose(0, 2);
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent settings = shadowOf(this.activity).getNextStartedActivityForResult().intent;
		if (settings.getAction() == null) {
			// the first start on record is the launcher's opening of this screen
			settings = shadowOf(this.activity).getNextStartedActivityForResult().intent;
		}
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// The op is granted before the result arrives, as if the user had allowed it on the
		// settings screen. The pending notification sound is then set.
		appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), this.activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(this.activity).receiveResult(settings, Activity.RESULT_OK, null);
		this.host.serve();
		this.await(() -> RingtoneManager.getActualDefaultRingtoneUri(this.activity, RingtoneManager.TYPE_NOTIFICATION) != null);
	}

	@Test
	public void withoutTelephonyNoRingtoneIsOffered() {
		// With no phone type, the ringtone item (group 1) disappears, but the notification item
		// (group 2) stays.
		shadowOf((TelephonyManager)this.activity.getSystemService("phone")).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertFalse(this.hasGroup(0, 1));
		assertTrue(this.hasGroup(0, 2));
	}

	@Test
	public void onlyTheRemoteRecordingOffersDownloads() {
		// Track info (group 6) is offered on a bundled sound, and download (group 12) is offered
		// only on the remote recording, not on row 0 or on the live stream in row 3.
		assertTrue(this.hasGroup(0, 6));
		assertFalse(this.hasGroup(0, 12));
		assertFalse(this.hasGroup(3, 12));
		assertTrue(this.hasGroup(2, 12));
	}

	@Test
	public void aLiveStreamCannotBeARingtone() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// An alarm (group 3) on the live stream is refused, with the unable_to_set_live_stream
		// message formatted with the alarm_sound string.
		this.choose(3, 3);
		assertEquals(this.activity.getString(R.string.unable_to_set_live_stream, this.activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theContextMenuShares() {
		this.choose(1, 4);
		Intent share = shadowOf(this.activity).getNextStartedActivity();
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(this.title(1)));
	}

	@Test
	public void trackInfoOfABundledSound() throws Exception {
		// This offset matches the fd transform set in launch, so the retriever finds these tags
		// when the app reads the bundled sound.
		long offset = this.activity.getAssets().openFd(this.asset(0)).getStartOffset();
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset), MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged song");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tagged artist");
		this.choose(0, 6);
		Dialog dialog = this.awaitTrackInfo();
		this.assertFileInfo(dialog, 0);
		assertEquals(this.playlistItem(0).description, ((TextView)dialog.findViewById(R.id.description_text)).getText().toString());
	}

	@Test
	public void trackInfoOfTheLiveStreamReadsItsStatusPage() throws Exception {
		MediaHost mediaHost = new MediaHost();
		try {
			this.choose(3, 6);
			Dialog dialog = this.awaitTrackInfo();
			String shoutcast = ((TextView)dialog.findViewById(R.id.shoutcast_text)).getText().toString();
			// The status text must contain metadata_current_listeners formatted with 12 and 9, and
			// the title must contain "Morning birds", as the running MediaHost supplies them.
			assertTrue(shoutcast, shoutcast.contains(this.activity.getString(R.string.metadata_current_listeners, 12, 9)));
			assertTrue(((TextView)dialog.findViewById(R.id.title_text)).getText().toString().contains("Morning birds"));
		}
		finally {
			mediaHost.stop();
		}
	}

	@Test
	public void downloadDeleteAndDownloadAndPlayTheRecording() throws Exception {
		MediaHost mediaHost = new MediaHost();
		try {
			AudioCacheService cache = this.service(AudioCacheService.class);
			// The test runs group 12 (download), then group 19 (delete), then group 11, which
			// plays the recording through AudioService. It plays twice, the second time after a
			// stop.
			this.choose(2, 12);
			this.await(() -> cache.isDownloaded(this.recording()));
			File file = new File(cache.getPath(this.recording()));
			assertTrue(file.exists());
			this.choose(2, 19);
			this.await(() -> !cache.isDownloaded(this.recording()));
			assertFalse(file.exists());
			AudioService player = this.service(AudioService.class);
			this.choose(2, 11);
			this.await(() -> player.isPlaying());
			assertEquals(this.playlistItem(2).title, player.getCurrentItem().title);
			// the screen's stop button acts on its soundboard player, so the stop goes to AudioService itself
			this.activity.startService(new Intent(player.getStopAction(), null, this.activity, AudioService.class));
			this.host.serve();
			assertTrue(player.isStopped());
			this.choose(2, 11);
			this.await(() -> player.isPlaying());
			assertEquals(this.playlistItem(2).title, player.getCurrentItem().title);
		}
		finally {
			mediaHost.stop();
		}
	}

	@Test
	public void trackInfoOfTheRemoteRecordingReadsItsTags() throws Exception {
		// The recording is a remote source set by its URI string, so the tags are registered under
		// the URI itself rather than under an "asset@" key.
		ShadowMediaMetadataRetriever.addMetadata(this.recording(), MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged song");
		ShadowMediaMetadataRetriever.addMetadata(this.recording(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tagged artist");
		this.choose(2, 6);
		this.assertFileInfo(this.awaitTrackInfo(), 2);
	}

	/**
	 * A file's info has no stream block. Audio625373, 75 and 76 show its tags; the other screens
	 * show the item's title.
	 */
	private void assertFileInfo(Dialog dialog, int position) {
		String title = ((TextView)dialog.findViewById(R.id.title_text)).getText().toString();
		String tags = title + " " + ((TextView)dialog.findViewById(R.id.artist_text)).getText();
		if (this.activity instanceof Audio625373 || this.activity instanceof Audio625375 || this.activity instanceof Audio625376) {
			assertTrue(tags, tags.contains("Tagged"));
		}
		else {
			assertEquals(this.title(position), title.trim());
		}
		// A file never fills the stream block, so it stays an empty string.
		assertEquals("", ((TextView)dialog.findViewById(R.id.shoutcast_text)).getText().toString());
	}

	@Test
	public void aBadStatusPageShowsTheStreamWithoutFigures() throws Exception {
		// The MediaHost is given a directory whose 7.html is no status page. The dialog must still
		// open, and it falls back to the row's title.
		File root = Files.createTempDirectory("bad-host").toFile();
		Files.write(new File(root, "7.html").toPath(), "<html><body>not a status page</body></html>".getBytes("UTF-8"));
		MediaHost mediaHost = new MediaHost(root.getPath());
		try {
			this.choose(3, 6);
			Dialog dialog = this.awaitTrackInfo();
			assertEquals(this.title(3), ((TextView)dialog.findViewById(R.id.title_text)).getText().toString().trim());
		}
		finally {
			mediaHost.stop();
		}
	}

	@Test
	public void cancellingTheProgressDialogCancelsTheLookUp() throws Exception {
		MediaHost mediaHost = new MediaHost();
		try {
			// Between hold() and release() the look-up cannot finish, so the progress dialog is
			// still up when it is cancelled.
			mediaHost.hold();
			this.choose(3, 6);
			Dialog progress = ShadowDialog.getLatestDialog();
			assertTrue(progress.isShowing());
			progress.cancel();
			shadowOf(Looper.getMainLooper()).idle();
			mediaHost.release();
			// The sleep gives the released look-up time to finish off the main thread. After that,
			// the latest dialog must still be the closed progress dialog, so no info dialog was
			// opened.
			Thread.sleep(300);
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(ShadowDialog.getLatestDialog() == progress && !progress.isShowing());
		}
		finally {
			mediaHost.stop();
		}
	}

	@Test
	public void anOpenTrackInfoDialogOutlivesARotation() throws Exception {
		String description = this.playlistItem(0).description;
		this.choose(0, 6);
		this.awaitTrackInfo();
		// recreate() replaces the activity, so the field is refreshed. The dialog must still show,
		// with row 0's description.
		this.controller.recreate();
		this.activity = this.controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(description, ((TextView)dialog.findViewById(R.id.description_text)).getText().toString());
	}

	@Test
	public void cancelAndResetADownload() throws Exception {
		MediaHost mediaHost = new MediaHost();
		try {
			AudioCacheService cache = this.service(AudioCacheService.class);
			// Holding the host keeps the download in DOWNLOADING long enough for group 13 to
			// cancel it.
			mediaHost.hold();
			this.choose(2, 12);
			this.await(() -> cache.getItem(this.recording()).status == CacheItem.Status.DOWNLOADING);
			this.choose(2, 13);
			mediaHost.release();
			this.await(() -> cache.getItem(this.recording()).status == CacheItem.Status.CANCELLED);
			assertFalse(cache.isDownloaded(this.recording()));
			// When the file is not downloaded, tapping row 2 still plays it. Group 18 then stops
			// playback and resets the cache item's progress to 0.
			this.tap(2);
			assertTrue(this.service(SoundboardService.class).isPlaying());
			this.choose(2, 18);
			assertTrue(this.service(SoundboardService.class).isStopped());
			assertEquals(0, cache.getItem(this.recording()).progress);
		}
		finally {
			mediaHost.stop();
		}
	}

	private Dialog awaitTrackInfo() throws Exception {
		// The progress dialog is also a latest dialog, but it has no title_text, so requiring that
		// view makes the wait continue until the info dialog itself is showing.
		this.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
			&& ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		return dialog;
	}
}
