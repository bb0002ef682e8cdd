package com.quaderio.bird_sounds_collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String P = "com.quaderio.bird_sounds_collection.";
	/**
	 * The tests expect this file to download. missing.wav, used further down, has no file, and
	 * MediaHost answers it with 404.
	 */
	private static final String RECORDING = "http://127.0.0.1:8765/recordings/dawn_chorus_72.wav";
	private AppHost host;
	private MediaHost mediaHost;
	private AudioCacheService cache;
	private final List<Intent> broadcasts = new ArrayList<>();

	@Before
	public void start() throws Exception {
		// Set before AppHost creates the services.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		this.host = new AppHost();
		this.mediaHost = new MediaHost();
		this.cache = this.host.service(AudioCacheService.class);
		// Adding CATEGORY_DEFAULT lets broadcasts that carry that category match. Intents without
		// any category match the actions regardless.
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String result : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR"}) {
			filter.addAction(P + "AudioCache.broadcast." + result);
		}
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				AudioCacheServiceTest.this.broadcasts.add(intent);
			}
		}, filter);
		// Both files the tests switch between are registered before setCacheFile selects the first
		// one.
		AudioCacheService.registerCache("test_cache.dat", null);
		AudioCacheService.registerCache("other_cache.dat", null);
		this.cache.setCacheFile("test_cache.dat");
		// Drains the looper and the start queue so each test begins with nothing pending.
		this.host.serve();
	}

	@After
	public void stop() {
		// MediaHost stops first, which releases any held request so a waiting download can end
		// before the services are destroyed.
		this.mediaHost.stop();
		this.host.stop();
	}

	private boolean received(String result) {
		return this.broadcast(result) != null;
	}

	/** The last broadcast of that result, or null. */
	private Intent broadcast(String result) {
		Intent last = null;
		// The whole list is scanned, so the most recent match wins.
		for (Intent intent : this.broadcasts) {
			if ((P + "AudioCache.broadcast." + result).equals(intent.getAction())) {
				last = intent;
			}
		}
		return last;
	}

	private void download() throws Exception {
		// requestDownload must return true. serve delivers any service start the request made, and
		// await then waits for the DOWNLOADED broadcast from the background work.
		assertTrue(this.cache.requestDownload(RECORDING));
		this.host.serve();
		this.host.await(() -> this.received("DOWNLOADED"));
	}

	@Test
	public void aDownloadIsOnDiskAndItsMapIsSavedAndLoadedBack() throws Exception {
		this.download();
		assertTrue(new File(this.cache.getPath(RECORDING)).exists());
		File saved = RuntimeEnvironment.getApplication().getFileStreamPath("test_cache.dat");
		// The map file is written later than DOWNLOADED, so its existence is awaited rather than
		// asserted.
		this.host.await(saved::exists);
		// Re-registering both files and creating a second service on test_cache.dat shows that the
		// saved map reloads with the recording marked downloaded.
		AudioCacheService.registerCache("test_cache.dat", null);
		AudioCacheService.registerCache("other_cache.dat", null);
		AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
		fresh.setCacheFile("test_cache.dat");
		this.host.await(() -> fresh.isDownloaded(RECORDING));
		fresh.onDestroy();
	}

	@Test
	public void aFileAlreadyCachedEndsTheForegroundNotice() throws Exception {
		this.download();
		// The first download has already ended the foreground notice. A repeat request must answer
		// ALREADY_IN_CACHE and leave the notice ended.
		assertTrue(shadowOf(this.cache).isForegroundStopped());
		assertTrue(this.cache.requestDownload(RECORDING));
		this.host.serve();
		assertTrue(this.received("ALREADY_IN_CACHE"));
		assertTrue(shadowOf(this.cache).isForegroundStopped());
	}

	@Test
	public void aDownloadIsCancelled() throws Exception {
		// While the request is held, the item stays DOWNLOADING for cancelDownload. After release
		// the request completes, yet the item must end CANCELLED with no file on disk.
		this.mediaHost.hold();
		this.cache.requestDownload(RECORDING);
		this.host.serve();
		this.host.await(() -> this.cache.getItem(RECORDING).status == CacheItem.Status.DOWNLOADING);
		this.cache.cancelDownload(RECORDING);
		this.host.serve();
		this.mediaHost.release();
		this.host.await(() -> this.cache.getItem(RECORDING).status == CacheItem.Status.CANCELLED);
		assertFalse(new File(this.cache.getPath(RECORDING)).exists());
	}

	@Test
	public void aDownloadIsDeleted() throws Exception {
		this.download();
		File file = new File(this.cache.getPath(RECORDING));
		// deleteCached must return true. Once DELETED arrives, the file must be gone and the
		// service must no longer report the recording.
		assertTrue(this.cache.deleteCached(RECORDING));
		this.host.await(() -> this.received("DELETED"));
		assertFalse(file.exists());
		assertFalse(this.cache.isDownloaded(RECORDING));
	}

	@Test
	public void aDeleteEndingAfterTheServiceIsGoneStillMarksTheMap() throws Exception {
		this.download();
		// The map from getCache outlives the service destroyed right after the delete starts, and
		// the test waits until that map drops the recording.
		AudioCacheMap map = AudioCacheService.getCache("test_cache.dat");
		this.cache.deleteCached(RECORDING);
		this.cache.onDestroy();
		this.host.await(() -> !map.isDownloaded(RECORDING));
	}

	@Test
	public void aRequestMadeBeforeTheCacheFileIsNamedIsKept() {
		// A bare service outside AppHost. A request made before any cache file is named must still
		// be QUEUED after setCacheFile.
		AudioCacheService early = Robolectric.buildService(AudioCacheService.class).create().get();
		early.requestDownload(RECORDING);
		early.setCacheFile("early_cache.dat");
		assertEquals(CacheItem.Status.QUEUED, early.getItem(RECORDING).status);
		early.onDestroy();
	}

	@Test
	public void aFailureAfterASwitchOfCacheFileEndsTheForegroundNotice() throws Exception {
		String missing = "http://127.0.0.1:8765/recordings/missing.wav";
		// The 404 for missing.wav is held back while the service switches to other_cache.dat. The
		// late failure must still end the foreground notice, and a new request for the same URI
		// must return true and bring the notice back.
		this.mediaHost.hold();
		this.cache.requestDownload(missing);
		this.host.serve();
		this.cache.setCacheFile("other_cache.dat");
		this.mediaHost.release();
		this.host.await(() -> shadowOf(this.cache).isForegroundStopped());
		assertTrue(this.cache.requestDownload(missing));
		assertFalse(shadowOf(this.cache).isForegroundStopped());
	}

	@Test
	public void aDownloadForTwoCacheFilesAutoplaysOnce() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		List<Intent> autoplays = new ArrayList<>();
		// A global receiver, not a local one, because the autoplay PendingIntent goes out through
		// the system broadcast path.
		app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				autoplays.add(intent);
			}
		}, new IntentFilter("autoplay"));
		// The download starts under test_cache.dat, is re-queued under other_cache.dat while held,
		// and after release must fire the autoplay intent exactly once.
		this.mediaHost.hold();
		this.cache.download(RECORDING, false, true, PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), 0));
		this.host.serve();
		this.cache.setCacheFile("other_cache.dat");
		this.cache.setStatus(RECORDING, CacheItem.Status.QUEUED);
		this.mediaHost.release();
		this.host.await(() -> {
			try {
				// test_cache.dat is read from disk until it lists the recording. An IOException or
				// JSONException, as from a file not yet fully written, counts as not yet.
				return AudioCacheLoader.read(app, "test_cache.dat").isDownloaded(RECORDING);
			}
			catch (java.io.IOException | org.json.JSONException e) {
				return false;
			}
		});
		// A last serve lets any further autoplay arrive before the count is checked.
		this.host.serve();
		assertEquals(1, autoplays.size());
	}

	@Test
	public void aMissingFileIsAnErrorNamingTheUri() throws Exception {
		String missing = "http://127.0.0.1:8765/recordings/missing.wav";
		// MediaHost answers 404. The ERROR broadcast must name the URI in extra.FILE and mention
		// 404 in its message, and the item must stay ERROR.
		this.cache.requestDownload(missing);
		this.host.serve();
		this.host.await(() -> this.cache.getItem(missing).status == CacheItem.Status.ERROR);
		Intent error = this.broadcast("ERROR");
		assertEquals(missing, error.getStringExtra(P + "extra.FILE"));
		assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
		assertEquals(CacheItem.Status.ERROR, this.cache.getItem(missing).status);
	}
}
