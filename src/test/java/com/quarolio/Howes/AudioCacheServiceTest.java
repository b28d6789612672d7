/*
 * Robolectric tests of the audio cache service: downloads from a local test server, cancelling,
 * deleting, failed downloads and deletes, and saving, loading and switching the cache file. Each
 * test sends command intents through the host and runs them, then checks two things: the
 * broadcasts recorded in got, and the service's per-uri state (status, progress, file path,
 * downloaded flag). Recording is set up before the service is created.
 */
package com.quarolio.Howes;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.quarolio.Howes.CacheItem.CacheState;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String P = "com.quarolio.Howes.";
	private final Host host = new Host();
	private List<Intent> got;
	private AudioServer server;
	private String base;
	private AudioCacheService cache;

	@Before
	public void setUp() throws Exception {
		// The cache directory's availability is checked through external storage, so it is marked
		// mounted first.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = new AudioServer();
		base = server.base;
		List<String> actions = new ArrayList<>();
		// Nine cache broadcasts and two downloader broadcasts are recorded; STATUS_CHANGE carries
		// one uri's new status in its FILE and STATUS extras.
		for (String a : asList("DOWNLOADING", "DOWNLOADED", "ERROR", "SAVED", "CANCELLED", "LOADED", "DELETED", "ALREADY_IN_CACHE", "STATUS_CHANGE")) actions.add(P + "AudioCache.broadcast." + a);
		actions.add(P + "FileDownloader.broadcast.PROGRESS");
		actions.add(P + "FileDownloader.broadcast.CANCELLED");
		got = host.record(actions.toArray(new String[0]));
		cache = host.service(AudioCacheService.class);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private Intent cmd(String action, String uri) {
		return new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", uri);
	}

	/**
	 * Cache-file commands carry a null FROM_URI and name the file in FILENAME.
	 */
	private Intent file(String action, String name) {
		return cmd(action, null).putExtra(P + "extra.FILENAME", name);
	}

	/**
	 * Starts the command and runs the host until its queued work is done, so a test can assert
	 * right after.
	 */
	private void run(Intent intent) {
		host.app.startService(intent);
		host.run();
	}

	/**
	 * Takes the action without the package prefix and returns the latest matching broadcast, or
	 * null when none was recorded.
	 */
	private Intent last(String action) {
		Intent found = null;
		for (Intent i : got) if (i.getAction().equals(P + action)) found = i;
		return found;
	}

	/**
	 * Polls the main looper up to 500 times, 10 ms apart (about 5 seconds), for broadcasts sent
	 * from other threads; fails with the action as message.
	 */
	private void await(String action) throws InterruptedException {
		for (int n = 0; n < 500 && last(action) == null; n++) {
			shadowOf(getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertNotNull(action, last(action));
	}

	/**
	 * The statuses broadcast for one uri, in the order they were sent.
	 */
	private List<String> states(String uri) {
		List<String> states = new ArrayList<>();
		for (Intent i : got) {
			if (i.getAction().endsWith("STATUS_CHANGE") && uri.equals(i.getStringExtra(P + "extra.FILE"))) states.add(i.getStringExtra(P + "extra.STATUS"));
		}
		return states;
	}

	private List<String> actions() {
		List<String> actions = new ArrayList<>();
		// Other broadcasts' actions without the prefix, to check their order.
		for (Intent i : got) if (!i.getAction().endsWith("STATUS_CHANGE")) actions.add(i.getAction().substring(P.length()));
		return actions;
	}

	@Test
	public void downloadCancelAndDelete() throws Exception {
		String a = base + "a.mp3", slow = base + "slow.mp3";
		run(cmd("DOWNLOAD", a).putExtra(P + "extra.AUTOPLAY", true));
		String path = cache.getFilePath(a);
		assertTrue(path.startsWith(cache.getCacheDirectory()));
		assertArrayEquals(server.audio, Files.readAllBytes(new File(path).toPath()));
		assertEquals(asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states(a));
		assertTrue(cache.isDownloaded(a));
		assertEquals(path, last("AudioCache.broadcast.DOWNLOADING").getStringExtra(P + "extra.TO_PATH"));
		// Both progress extras equal the 5000-byte size of the served audio once the download is
		// complete.
		assertEquals(5000L, last("FileDownloader.broadcast.PROGRESS").getLongExtra(P + "extra.PROGRESS_BYTES", 0));
		assertEquals(5000L, last("FileDownloader.broadcast.PROGRESS").getLongExtra(P + "extra.TOTAL_BYTES", 0));
		Intent done = last("AudioCache.broadcast.DOWNLOADED");
		assertEquals(path, done.getStringExtra(P + "extra.TO_PATH"));
		assertTrue(done.getBooleanExtra(P + "extra.AUTOPLAY", false));

		// Downloading a uri already cached sends ALREADY_IN_CACHE with the existing path instead
		// of downloading again.
		run(cmd("DOWNLOAD", a));
		assertEquals(path, last("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));

		got.clear();
		host.app.startService(cmd("DOWNLOAD", slow));
		host.start();
		// Waits until the slow download has sent progress, so the cancel hits a transfer under way
		// while b.mp3 is queued behind it.
		await("FileDownloader.broadcast.PROGRESS");
		host.app.startService(cmd("DOWNLOAD", base + "b.mp3"));
		host.start();
		cache.cancelDownload(slow);
		host.start();
		// Lets the server finish the held response so the cancelled transfer can end.
		server.release();
		host.run();
		// Repeated statuses are collapsed, keeping first-seen order, since DOWNLOADING may be sent
		// more than once.
		assertEquals(asList("QUEUED", "DOWNLOADING", "CANCELLED"), new ArrayList<>(new LinkedHashSet<>(states(slow))));
		assertTrue(cache.isDownloaded(base + "b.mp3"));
		assertNotNull(last("FileDownloader.broadcast.CANCELLED"));
		assertFalse(new File(cache.getFilePath(slow)).exists());

		File dir = new File(cache.getCacheDirectory(), "dir");
		assertTrue(dir.mkdirs());
		// Given a directory as TO_PATH, the downloader writes the file under the uri's last path
		// segment inside it.
		run(new Intent(host.app, FileDownloader.class).putExtra(P + "extra.FROM_URI", base + "ep.mp3").putExtra(P + "extra.TO_PATH", dir.getPath()));
		assertArrayEquals(server.audio, Files.readAllBytes(new File(dir, "ep.mp3").toPath()));

		run(cmd("DELETE", a));
		await("AudioCache.broadcast.DELETED");
		assertFalse(new File(path).exists());
		// A deleted item stays in the cache as READY and no longer downloaded.
		assertEquals(CacheState.READY, cache.getStatus(a));
		assertFalse(cache.isDownloaded(a));
	}

	@Test
	public void failedDownloadsAndDeleteEndInError() throws Exception {
		for (String name : asList("page.mp3", "missing.mp3")) {
			run(cmd("DOWNLOAD", base + name));
			// Neither uri yields a cached file; each ends in ERROR with a non-empty FILE extra.
			assertEquals(name, CacheState.ERROR, cache.getStatus(base + name));
			assertFalse(name, new File(cache.getFilePath(base + name)).exists());
			assertTrue(last("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.FILE").length() > 0);
			got.clear();
		}
		File dir = new File(cache.getCacheDirectory(), "dir");
		assertTrue(new File(dir, "child").mkdirs());
		// The item's path points at a directory holding a child, so the delete fails, the error
		// names that path and the item stays downloaded.
		cache.setFilePath(base + "d.mp3", dir.getPath());
		cache.setDownloaded(base + "d.mp3", true);
		run(cmd("DELETE", base + "d.mp3"));
		await("AudioCache.broadcast.ERROR");
		assertEquals(base + "d.mp3", last("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.FILE"));
		assertTrue(last("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains(dir.getPath()));
		assertTrue(cache.isDownloaded(base + "d.mp3"));
	}

	@Test
	public void cacheSavedLoadedAndSwitched() {
		String u = base + "a.mp3";
		cache.setProgressAndStatus(u, 42, CacheState.PAUSED);
		cache.setFilePath(u, "/x/a.mp3");
		cache.setDownloaded(u, true);
		run(file("SAVE_CACHE", "t.dat"));
		assertEquals("t.dat", last("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
		// Stopping discards the in-memory cache; the new instance holds u only after LOAD_CACHE.
		host.stop(AudioCacheService.class);
		cache = host.service(AudioCacheService.class);
		assertFalse(cache.contains(u));
		run(file("LOAD_CACHE", "t.dat"));
		assertEquals(42, cache.getProgress(u));
		assertEquals(CacheState.PAUSED, cache.getStatus(u));
		assertEquals("/x/a.mp3", cache.getFilePath(u));
		assertTrue(cache.isDownloaded(u));

		got.clear();
		cache.setStatus(u, CacheState.PLAYING);
		// Switching saves the current cache, then loads new.dat, which lacks u; switching back
		// restores the PLAYING status saved on the way out.
		cache.switchCacheFile("new.dat");
		host.run();
		assertEquals(asList("PLAYING"), states(u));
		assertEquals(asList("AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED"), actions());
		assertEquals("new.dat", last("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
		assertFalse(cache.contains(u));
		cache.switchCacheFile("t.dat");
		host.run();
		assertEquals(CacheState.PLAYING, cache.getStatus(u));

		// The progress of 77 survives stopping the service and reloading t.dat.
		cache.setProgress(u, 77);
		host.stop(AudioCacheService.class);
		host.run();
		cache = host.service(AudioCacheService.class);
		run(file("LOAD_CACHE", "t.dat"));
		assertEquals(77, cache.getProgress(u));
	}
}
