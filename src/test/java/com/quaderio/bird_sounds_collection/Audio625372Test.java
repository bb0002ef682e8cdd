package com.quaderio.bird_sounds_collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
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
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio625372Test extends ScreenTest {
	private static final String RECORDING = "http://127.0.0.1:8765/recordings/dawn_chorus_72.wav";

	int screenIndex() {
		return 0;
	}

	@Test
	public void listsItsTracks() {
		assertEquals(4, ((RecyclerView)this.activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Robin", ((TextView)this.row(0).findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void aTapPlaysTheTrackAndTheRowShowsIt() {
		this.tap(1);
		SoundboardService service = this.service(SoundboardService.class);
		assertTrue(service.isPlaying());
		assertEquals("Blackbird", service.getNowPlayingText());
		assertEquals(this.activity.getString(R.string.track_playing), this.rowState(1));
	}

	@Test
	public void transportButtonsActOnTheService() {
		SoundboardService service = this.service(SoundboardService.class);
		this.tap(0);
		this.click(R.id.pause);
		assertTrue(service.isPaused());
		this.click(R.id.play);
		assertTrue(service.isPlaying());
		this.click(R.id.next);
		assertEquals("Blackbird", service.getCurrentItem().title);
		this.click(R.id.prev);
		assertEquals("Robin", service.getCurrentItem().title);
		this.click(R.id.stop);
		assertTrue(service.isStopped());
	}

	@Test
	public void repeatOneReplaysTheTrackAtItsEnd() {
		this.click(R.id.indicator_repeat);
		assertEquals(this.activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		this.tap(0);
		shadowOf(Looper.getMainLooper()).idleFor(1500, TimeUnit.MILLISECONDS);
		assertTrue(this.service(SoundboardService.class).isPlaying());
		assertEquals(Playlist.PlaylistRepeatMode.ONE_TRACK, this.service(SoundboardService.class).getRepeatMode());
	}

	@Test
	public void withoutRepeatTheTrackStopsAtItsEnd() {
		this.tap(0);
		shadowOf(Looper.getMainLooper()).idleFor(1500, TimeUnit.MILLISECONDS);
		assertTrue(this.service(SoundboardService.class).isStopped());
	}

	@Test
	public void aFailingSourceShowsTheErrorAsStatus() {
		ShadowMediaPlayer.addException(DataSource.toDataSource(RECORDING), new IOException("unreachable"));
		this.tap(2);
		assertEquals("unreachable", ((TextView)this.activity.findViewById(R.id.track_title)).getText().toString());
	}

	@Test
	public void theRepeatSubmenuKeepsTheMode() {
		this.activity.onOptionsItemSelected(this.optionsMenu().findItem(R.id.repeat_mode_all));
		Menu menu = this.optionsMenu();
		assertTrue(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_all).isChecked());
		assertEquals("ALL_TRACKS", this.activity.getSharedPreferences("com.quaderio.bird_sounds_collection.SoundBoardActivity", 0).getString("REPEAT_MODE", null));
	}

	@Test
	public void theOptionsMenuSharesAndStopsAndHasNoRefresh() {
		Menu menu = this.optionsMenu();
		assertNull(menu.findItem(R.id.refresh));
		this.tap(0);
		this.activity.onOptionsItemSelected(menu.findItem(R.id.share));
		Intent share = shadowOf(this.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Robin"));
		this.activity.onOptionsItemSelected(menu.findItem(R.id.stop));
		this.host.serve();
		assertTrue(this.service(SoundboardService.class).isStopped());
	}

	@Test
	public void leavingTheScreenStopsPlayback() {
		this.tap(0);
		this.controller.pause().stop().destroy();
		this.host.serve();
		assertTrue(this.service(SoundboardService.class).isStopped());
	}

	@Test
	public void theContextMenuSetsARingtone() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		shadowOf((TelephonyManager)this.activity.getSystemService("phone")).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		this.choose(0, 1);
		this.await(() -> RingtoneManager.getActualDefaultRingtoneUri(this.activity, RingtoneManager.TYPE_RINGTONE) != null);
		android.net.Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(this.activity, RingtoneManager.TYPE_RINGTONE);
		assertEquals(2444, this.activity.getContentResolver().openInputStream(ringtone).available());
	}

	@Test
	public void aLiveStreamCannotBeARingtone() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		this.choose(3, 3);
		assertEquals(this.activity.getString(R.string.unable_to_set_live_stream, this.activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theContextMenuShares() {
		this.choose(1, 4);
		Intent share = shadowOf(this.activity).getNextStartedActivity();
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Blackbird"));
	}

	@Test
	public void trackInfoOfABundledSound() throws Exception {
		long offset = this.activity.getAssets().openFd("robin.wav").getStartOffset();
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset), MediaMetadataRetriever.METADATA_KEY_TITLE, "Robin song");
		this.choose(0, 6);
		Dialog dialog = this.awaitTrackInfo();
		assertTrue(((TextView)dialog.findViewById(R.id.title_text)).getText().toString().matches("Robin\\s+Robin song"));
		assertEquals("The song of the robin.", ((TextView)dialog.findViewById(R.id.description_text)).getText().toString());
	}

	@Test
	public void trackInfoOfTheLiveStreamReadsItsStatusPage() throws Exception {
		MediaHost mediaHost = new MediaHost();
		try {
			this.choose(3, 6);
			Dialog dialog = this.awaitTrackInfo();
			String shoutcast = ((TextView)dialog.findViewById(R.id.shoutcast_text)).getText().toString();
			assertTrue(shoutcast, shoutcast.contains(this.activity.getString(R.string.metadata_current_listeners, 12, 9)));
			assertTrue(((TextView)dialog.findViewById(R.id.title_text)).getText().toString().contains("Morning birds"));
		}
		finally {
			mediaHost.stop();
		}
	}

	@Test
	public void downloadPlayCancelResetAndDeleteTheRecording() throws Exception {
		MediaHost mediaHost = new MediaHost();
		try {
			AudioCacheService cache = this.service(AudioCacheService.class);
			this.choose(2, 12);
			this.await(() -> cache.isDownloaded(RECORDING));
			File file = new File(cache.getPath(RECORDING));
			assertTrue(file.exists());
			this.choose(2, 19);
			this.await(() -> !cache.isDownloaded(RECORDING));
			assertFalse(file.exists());
			this.choose(2, 11);
			this.await(() -> this.service(AudioService.class).isPlaying());
			assertEquals("Dawn chorus", this.service(AudioService.class).getCurrentItem().title);
		}
		finally {
			mediaHost.stop();
		}
	}

	private Dialog awaitTrackInfo() throws Exception {
		this.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
			&& ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		return dialog;
	}
}
