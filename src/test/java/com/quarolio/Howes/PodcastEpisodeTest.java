/*
 * Robolectric tests that drive the episode page against a local AudioServer, with Host starting
 * the cache and audio services the page binds to. Each test opens a page with open(), acts on its
 * buttons, seek bar or menu, calls host.run() or host.start() so the services do their work, and
 * then checks the page's views and the live AudioService and AudioCacheService objects. setUp
 * builds a five-track playlist from the server's URLs and makes it current before any page opens.
 * tearDown stops the server after every test.
 */
package com.quarolio.Howes;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quarolio.Howes.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PodcastEpisodeTest {
	/**
	 * Package prefix shared by the service actions and the intent extra names below.
	 */
	private static final String P = "com.quarolio.Howes.";
	/**
	 * Registers both services under their start actions, so that binding from the page reaches the
	 * instances that host.service() returns in setUp.
	 */
	private final Host host = new Host().bindable(AudioCacheService.class, P + "AudioCache.action.START")
			.bindable(AudioService.class, P + "audio.action.START");
	private AudioServer server;
	private String base;
	private Playlist playlist;
	private AudioService audio;
	private AudioCacheService cache;

	@Before
	public void setUp() throws Exception {
		// Reports external storage as mounted to any code that checks its state.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = new AudioServer();
		base = server.base;
		// Five URLs on the local server: 1.mp3, 2.mp3, slow.mp3, 4.mp3 and page.mp3. Index 2 is
		// the slow file used for cancelling, and index 4 is the file the download test expects to
		// fail on content type.
		String[] files = new String[5];
		for (int i = 0; i < 5; i++) files[i] = base + (i + 1) + ".mp3";
		files[2] = base + "slow.mp3";
		files[4] = base + "page.mp3";
		Resources r = host.app.getResources();
		// The titles, descriptions and track types come from resources. Only the file URLs point
		// at the test server.
		playlist = new Playlist.Expander("Podcast26192", "Howes").expand(files, r.getStringArray(R.array.Podcast26192_titles),
				r.getStringArray(R.array.Podcast26192_descriptions), r.getStringArray(R.array.Podcast26192_track_types)).build();
		// The page reads this current playlist, so it has to be set before open() is called.
		Podcast26192_PlaylistManager.setCurrentPlaylist(playlist);
		audio = host.service(AudioService.class);
		cache = host.service(AudioCacheService.class);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * TRACK_INDEX is zero-based, so track(1) shows "2 of 5".
	 */
	private static Intent track(int index) {
		return new Intent().putExtra("TRACK_INDEX", index);
	}

	/**
	 * Runs the activity through setup, then lets Host run whatever the page started, before the
	 * caller makes its assertions.
	 */
	private ActivityController<Podcast26192_Episode> open(int index) {
		ActivityController<Podcast26192_Episode> c = Robolectric.buildActivity(Podcast26192_Episode.class,
				track(index).setClass(host.app, Podcast26192_Episode.class)).setup();
		host.run();
		return c;
	}

	private static String text(Podcast26192_Episode page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	private static boolean shown(Podcast26192_Episode page, int id) {
		return page.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static boolean item(Podcast26192_Episode page, int id) {
		return shadowOf(page).getOptionsMenu().findItem(id).isVisible();
	}

	/**
	 * Polls up to 500 times with a 10 ms sleep each time (about 5 s), idling the main looper so
	 * that callbacks posted from background threads run. The final assert fails the test on
	 * timeout.
	 */
	private static void await(BooleanSupplier done) throws InterruptedException {
		for (int n = 0; n < 500 && !done.getAsBoolean(); n++) {
			Thread.sleep(10);
			shadowOf(getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Reads the service's private "player" field by reflection, so tests can tell a streamed URL
	 * from a cached file path.
	 */
	private DataSource source() {
		return shadowOf((MediaPlayer) ReflectionHelpers.getField(audio, "player")).getDataSource();
	}

	@Test
	public void openingAnEpisodeShowsItsDetailsAndSavedCacheStatus() {
		// RSS-style date in GMT. Three days and one minute ago is shown as "3 days ago".
		SimpleDateFormat rss = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
		rss.setTimeZone(TimeZone.getTimeZone("GMT"));
		playlist.getItem(1).date = rss.format(new Date(System.currentTimeMillis() - 3 * 86400000L - 60000));
		// 90 seconds is expected to be shown as "1:30".
		playlist.getItem(1).durationSeconds = 90;
		// Track 3 has a null description, which the page shows as "No description" once newIntent
		// switches to it.
		playlist.getItem(2).description = null;
		// A saved cache that gives track 2 a progress of 4000 ms and a downloaded state. It is
		// written through AudioCacheSaver, and the page is expected to read it back as "0:04" and
		// "Downloaded".
		AudioCacheMap saved = new AudioCacheMap();
		saved.setProgressAndStatus(base + "2.mp3", 4000, CacheState.DOWNLOADED);
		saved.setDownloaded(base + "2.mp3", true);
		host.app.startService(new Intent(host.app, AudioCacheSaver.class).putExtra(P + "extra.AUDIO_CACHE", saved)
				.putExtra(P + "extra.FILENAME", "Podcast26192_cache.dat"));
		host.run();

		ActivityController<Podcast26192_Episode> c = open(1);
		Podcast26192_Episode page = c.get();
		assertEquals("2. The Long Field", text(page, R.id.title_text));
		assertEquals("2 of 5", text(page, R.id.track_text));
		assertEquals("3 days ago", text(page, R.id.date_text));
		assertEquals(playlist.getItem(1).description, text(page, R.id.description_text));
		assertEquals("1:30", text(page, R.id.time_total));
		assertEquals("0:04", text(page, R.id.time_current));
		assertEquals("Downloaded", text(page, R.id.status_text));
		assertTrue(item(page, R.id.delete) && !item(page, R.id.download));

		// newIntent reuses the same activity object, so page still refers to it.
		c.newIntent(track(2));
		assertEquals("3 of 5", text(page, R.id.track_text));
		assertEquals("No description", text(page, R.id.description_text));
		assertFalse(shown(page, R.id.date_text));
		assertEquals("", text(page, R.id.status_text));

		// Index 99 lies outside the five tracks, so neither download nor delete is offered.
		page = open(99).get();
		assertFalse(item(page, R.id.download) || item(page, R.id.delete));
	}

	@Test
	public void playPauseSeekRewindStopThenDownloadAndPlay() {
		Podcast26192_Episode page = open(1).get();
		String uri = base + "2.mp3";
		page.findViewById(R.id.play).performClick();
		host.run();
		assertTrue(audio.isPlaying() && audio.isStreaming());
		assertEquals(DataSource.toDataSource(uri), source());
		assertTrue(shown(page, R.id.pause) && !shown(page, R.id.play));
		assertEquals("Streaming", text(page, R.id.status_text));
		// After 2500 ms of looper time the test expects "0:02" on screen and 2000 ms stored as
		// cache progress.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2500));
		assertEquals("0:02", text(page, R.id.time_current));
		assertEquals(2000, cache.getProgress(uri));

		page.findViewById(R.id.pause).performClick();
		host.run();
		assertTrue(audio.isPaused() && shown(page, R.id.play));
		assertEquals("Paused", text(page, R.id.status_text));
		SeekBar bar = page.findViewById(R.id.seekbar);
		// Calls the listener directly with fromUser true, as a drag would. A seek is expected to
		// update the player, the cache progress and the time text.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 5000, true);
		host.run();
		assertEquals(5000, audio.getPosition());
		assertEquals(5000, cache.getProgress(uri));
		assertEquals("0:05", text(page, R.id.time_current));
		shadowOf(page).clickMenuItem(R.id.rewind);
		host.run();
		assertEquals(0, audio.getPosition());
		assertEquals(0, bar.getProgress());
		assertEquals(0, cache.getProgress(uri));

		page.findViewById(R.id.play).performClick();
		host.run();
		assertEquals("Streaming", text(page, R.id.status_text));
		shadowOf(page).clickMenuItem(R.id.stop);
		host.run();
		assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
		assertTrue(shown(page, R.id.play) && !shown(page, R.id.pause));
		assertEquals("", text(page, R.id.status_text));

		// With DOWNLOAD as the default play mode, play is expected to download track 4 first and
		// then play it from the cached file.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		page = open(3).get();
		page.findViewById(R.id.play).performClick();
		host.run();
		assertTrue(cache.isDownloaded(base + "4.mp3") && audio.isPlayingFromFile() && audio.isPlaying());
		assertEquals(DataSource.toDataSource(cache.getFilePath(base + "4.mp3")), source());
		assertEquals("Playing", text(page, R.id.status_text));
	}

	@Test
	public void downloadCancelDeleteAndErrorsFromTheMenus() throws Exception {
		Podcast26192_Episode page = open(2).get();
		assertTrue(item(page, R.id.download) && !item(page, R.id.cancel_download) && !item(page, R.id.delete));
		shadowOf(page).clickMenuItem(R.id.download);
		// Uses host.start() rather than run(), so the slow download is still in progress while
		// await polls the status text.
		host.start();
		Podcast26192_Episode p3 = page;
		// The progress pattern accepts any count of kilobytes out of the 5.0 kB total.
		await(() -> text(p3, R.id.status_text).matches("Downloading \\S+ kB of 5\\.0 kB"));
		assertTrue(shown(page, R.id.download_progress));
		assertTrue(!item(page, R.id.download) && item(page, R.id.cancel_download));
		shadowOf(page).clickMenuItem(R.id.cancel_download);
		host.start();
		server.release();
		host.run();
		assertEquals("Download cancelled", text(page, R.id.status_text));
		assertFalse(shown(page, R.id.download_progress));
		assertTrue(item(page, R.id.download) && !item(page, R.id.cancel_download));
		// A cancelled download is expected to leave no file behind.
		assertFalse(new File(cache.getFilePath(base + "slow.mp3")).exists());

		page = open(4).get();
		shadowOf(page).clickMenuItem(R.id.download);
		host.run();
		// page.mp3 is served with a content type the download code is expected to reject.
		assertEquals("Error: Unacceptable content-type.", text(page, R.id.status_text));

		// The shadow player throws for 1.mp3 when the page tries to play it. The page is expected
		// to show "Error" and bring back the play button.
		ShadowMediaPlayer.addException(DataSource.toDataSource(base + "1.mp3"), new IOException("unreadable"));
		page = open(0).get();
		page.findViewById(R.id.play).performClick();
		host.run();
		assertEquals("Error", text(page, R.id.status_text));
		assertTrue(shown(page, R.id.play) && !shown(page, R.id.pause));

		page = open(1).get();
		// Long-clicking the buttons opens an options dialog. Item 1 downloads the file here, and
		// once the file is downloaded the same position reads "Delete downloaded file".
		page.findViewById(R.id.buttons).performLongClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		host.run();
		assertEquals("Downloaded", text(page, R.id.status_text));
		assertTrue(item(page, R.id.delete) && !item(page, R.id.download));
		String path = cache.getFilePath(base + "2.mp3");
		assertTrue(new File(path).exists());
		page.findViewById(R.id.buttons).performLongClick();
		ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals("Delete downloaded file", options.getAdapter().getItem(1).toString());
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		// The deletion is awaited by polling rather than with host.run() before the file, the
		// status, the toast and the menu are checked.
		await(() -> !cache.isDownloaded(base + "2.mp3"));
		assertEquals("Deleted", text(page, R.id.status_text));
		assertEquals(page.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
		assertFalse(new File(path).exists());
		assertTrue(item(page, R.id.download) && !item(page, R.id.delete));
	}

	@Test
	public void shareGoToTheCurrentTrackAndPreferences() {
		// Starts track 2 playing, then opens track 3, so goto_current_track is offered and jumps
		// back to "2 of 5" with the pause button shown.
		open(1).get().findViewById(R.id.play).performClick();
		host.run();
		Podcast26192_Episode page = open(2).get();
		assertTrue(item(page, R.id.goto_current_track));
		shadowOf(page).clickMenuItem(R.id.goto_current_track);
		assertEquals("2 of 5", text(page, R.id.track_text));
		assertTrue(shown(page, R.id.pause));

		shadowOf(page).clickMenuItem(R.id.share);
		Intent sent = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// The shared text is "Listening to " followed by the title, a space and the track URL.
		assertEquals("Listening to 2. The Long Field " + base + "2.mp3", sent.getStringExtra(Intent.EXTRA_TEXT));
		shadowOf(page).clickMenuItem(R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
	}
}
