/*
 * Exercises the Podcast26192_PlaylistManager intent service end to end. Each job is started as the
 * app would start it, Host runs the worker looper until nothing is left, and the test checks the
 * last broadcast together with the status stored in shared preferences. The current playlist is
 * static state shared by the service and the tests, so setUp clears it. Expansion builds items
 * from four parallel string-array resources. A saved file's leading long is read back as its save
 * time and compared with a maximum age.
 */
package com.quarolio.Howes;

import static org.junit.Assert.*;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;

import java.io.RandomAccessFile;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * A prefixes actions and broadcasts; X prefixes extras.
	 */
	static final String A = "com.quarolio.Howes.Podcast26192.PlaylistManager.", X = "com.quarolio.Howes.PlaylistManager.extra.";
	final Host host = new Host();
	List<Intent> got;

	@Before
	public void setUp() {
		Podcast26192_PlaylistManager.setCurrentPlaylist(null);
		got = host.record(A + "broadcast.PLAYLIST_LOADED", A + "broadcast.PLAYLIST_NOT_LOADED", A + "broadcast.PLAYLIST_EXPANDED", A + "broadcast.PLAYLIST_SAVED", A + "broadcast.ERROR");
	}

	Intent in(String action) {
		return new Intent(A + "action." + action, null, host.app, Podcast26192_PlaylistManager.class);
	}

	Intent expand() {
		return in("EXPAND").putExtra(X + "FILES_RES_ID", R.array.Podcast26192_files).putExtra(X + "TITLES_RES_ID", R.array.Podcast26192_titles)
				.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Podcast26192_descriptions).putExtra(X + "TRACK_TYPES_RES_ID", R.array.Podcast26192_track_types);
	}

	/** Starts the job as the app does and returns the last broadcast, checking the status it names. */
	Intent send(Intent job, String broadcast, PlaylistStatus status) {
		// Cleared first, so the last broadcast and the counts cover only this job.
		got.clear();
		host.app.startService(job);
		host.run();
		// Throws if the job sent no broadcast at all.
		Intent last = got.get(got.size() - 1);
		assertEquals(A + "broadcast." + broadcast, last.getAction());
		assertEquals(status, Podcast26192_PlaylistManager.readStatus(host.app));
		// The status extra is optional, but when present it must match the stored status.
		if (last.hasExtra(X + "STATUS")) assertEquals(status.name(), last.getStringExtra(X + "STATUS"));
		return last;
	}

	static String dump(Playlist p) {
		// Fields are joined with "|". durationSeconds is appended with no separator, which still
		// differs whenever any value differs.
		StringBuilder s = new StringBuilder(String.join("|", p.id, p.title, p.author, p.description, p.imageUrl, p.link, p.activityName, p.activityNamePart));
		for (int i = 0; i < p.size(); i++) {
			AudioItem t = p.getItem(i);
			s.append('\n').append(String.join("|", t.uri, t.title, t.description, t.trackType, t.artist, t.album, t.date)).append(t.durationSeconds);
		}
		return s.toString();
	}

	Playlist podcast() {
		// The title comes from a resource. The header fields set here are later checked to survive
		// expansion.
		Playlist src = new Playlist("Podcast26192", host.app.getString(R.string.Podcast26192_activity_title));
		src.author = "Ann Howes";
		src.description = "Life on a small farm";
		src.imageUrl = "https://media.example.com/howes/cover.png";
		src.link = "https://example.com/howes";
		Podcast26192_PlaylistManager.setCurrentPlaylist(src);
		return src;
	}

	@Test
	public void expandsSavesAndLoadsThePodcastPlaylist() throws Exception {
		Playlist src = podcast();
		// Expanding with save sends exactly two broadcasts: EXPANDED, then SAVED.
		send(expand().putExtra(X + "SAVE_AFTER_EXPANDING", true).putExtra(X + "FILENAME", "howes.playlist"), "PLAYLIST_SAVED", PlaylistStatus.SAVED);
		assertEquals(2, got.size());
		assertEquals(A + "broadcast.PLAYLIST_EXPANDED", got.get(0).getAction());
		assertEquals("Podcast26192", got.get(0).getStringExtra(X + "PLAYLIST_ID"));
		assertEquals("howes.playlist", got.get(1).getStringExtra(X + "FILENAME"));
		Playlist p = Podcast26192_PlaylistManager.getCurrentPlaylist();
		// Expansion yields a new Playlist whose dump begins with src's header, followed by the
		// items.
		assertNotSame(src, p);
		assertTrue(dump(p).startsWith(dump(src) + "\n"));
		Resources r = host.app.getResources();
		String[] files = r.getStringArray(R.array.Podcast26192_files), titles = r.getStringArray(R.array.Podcast26192_titles);
		String[] descriptions = r.getStringArray(R.array.Podcast26192_descriptions);
		assertEquals(5, p.size());
		// An index past the end gives null rather than throwing.
		assertNull(p.getItem(5));
		for (int i = 0; i < 5; i++) {
			AudioItem t = p.getItem(i);
			assertEquals(files[i] + titles[i] + descriptions[i], t.uri + t.title + t.description);
			assertTrue(t.isDownloadable() && !t.isLocalFile() && !t.isAssetFile() && !t.isExcluded());
		}

		// Filling optional metadata makes the save and load round trip cover every field that dump
		// prints.
		AudioItem t = p.getItem(1);
		t.artist = "Ann Howes";
		t.album = "Season 1";
		t.date = "Tue, 04 Mar 2025 06:00:00 GMT";
		t.durationSeconds = 1834;
		send(in("SAVE").putExtra(X + "FILENAME", "howes.playlist"), "PLAYLIST_SAVED", PlaylistStatus.SAVED);
		send(in("LOAD").putExtra(X + "FILENAME", "howes.playlist"), "PLAYLIST_LOADED", PlaylistStatus.FRESH);
		assertNotSame(p, Podcast26192_PlaylistManager.getCurrentPlaylist());
		// Loading produces a new object with identical contents.
		assertEquals(dump(p), dump(Podcast26192_PlaylistManager.getCurrentPlaylist()));

		// Sleeping 5 ms makes the file older than the 1 ms maximum age, so the load reports STALE
		// and does not load.
		Thread.sleep(5);
		send(in("LOAD").putExtra(X + "FILENAME", "howes.playlist").putExtra(X + "MAX_AGE_MILLISECS", 1L), "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
	}

	@Test
	public void loadReportsFutureMissingAndBrokenFiles() throws Exception {
		Podcast26192_PlaylistManager.setCurrentPlaylist(new Playlist("Podcast26192", "Howes"));
		send(in("SAVE").putExtra(X + "FILENAME", "p"), "PLAYLIST_SAVED", PlaylistStatus.SAVED);
		// Overwriting the leading long with a time one minute ahead also counts as STALE.
		try (RandomAccessFile f = new RandomAccessFile(host.app.getFileStreamPath("p"), "rw")) {
			f.writeLong(System.currentTimeMillis() + 60000);
			send(in("LOAD").putExtra(X + "FILENAME", "p"), "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
			// Dropping the last byte corrupts the file, so the next load fails with ERROR_LOADING
			// but still names the file.
			f.setLength(f.length() - 1);
		}
		assertEquals("p", send(in("LOAD").putExtra(X + "FILENAME", "p"), "PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING).getStringExtra(X + "FILENAME"));
		send(in("LOAD").putExtra(X + "FILENAME", "none"), "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);
		// A LOAD with no filename goes to the ERROR broadcast, not PLAYLIST_NOT_LOADED.
		send(in("LOAD"), "ERROR", PlaylistStatus.ERROR_LOADING);
	}

	@Test
	public void expandAndSaveNeedAPlaylistAndAName() {
		// With no current playlist, expansion fails and the broadcast carries no playlist id.
		assertFalse(send(expand(), "ERROR", PlaylistStatus.ERROR_EXPANDING).hasExtra(X + "PLAYLIST_ID"));
		send(in("SAVE").putExtra(X + "FILENAME", "p"), "ERROR", PlaylistStatus.ERROR_SAVING);
		podcast();
		// Even with a playlist present, saving without a filename fails, and neither failed save
		// leaves a file "p".
		send(in("SAVE"), "ERROR", PlaylistStatus.ERROR_SAVING);
		assertFalse(host.app.getFileStreamPath("p").exists());
	}

	@Test
	public void cancelStopsAWaitingLoadOrExpansion() {
		Playlist src = podcast();
		String[] statuses = {"CANCELLED_EXPANDING", "CANCELLED_LOADING"};
		Intent[] jobs = {expand(), in("LOAD").putExtra(X + "FILENAME", "p")};
		for (int k = 0; k < 2; k++) {
			Podcast26192_PlaylistManager m = host.service(Podcast26192_PlaylistManager.class);
			CountDownLatch go = new CountDownLatch(1);
			// Blocking the worker looper with a task that waits on the latch makes the job and
			// CANCEL both queue before either runs.
			new Handler((Looper) ReflectionHelpers.getField(m, "mServiceLooper")).post(() -> {
				try { go.await(); } catch (InterruptedException e) { throw new RuntimeException(e); }
			});
			got.clear();
			// onStartCommand is called directly, so the job queues behind the blocking task.
			m.onStartCommand(jobs[k], 0, 1);
			m.onStartCommand(in("CANCEL"), 0, 2);
			go.countDown();
			host.run();
			// The cancelled job sends one broadcast, whose status names the cancelled kind.
			assertEquals(1, got.size());
			assertEquals(statuses[k], got.get(0).getStringExtra(X + "STATUS"));
			assertEquals(k == 0 ? "Podcast26192" : "p", got.get(0).getStringExtra(X + (k == 0 ? "PLAYLIST_ID" : "FILENAME")));
		}
		// Cancelled expansions leave the current playlist object unchanged.
		assertSame(src, Podcast26192_PlaylistManager.getCurrentPlaylist());

		Playlist.Expander e = new Playlist.Expander("x", "X");
		// Cancelling before expand makes build() return null and leaves the state CANCELLED.
		e.cancel();
		assertNull(e.expand(new String[] {"https://a/1.mp3"}, new String[] {"1"}, new String[] {""}, new String[] {"remote"}).build());
		assertEquals(Playlist.Expander.State.CANCELLED, e.state);
	}

	@Test
	public void trackTypesGiveTheItemsKindAndParcelsKeepIt() {
		// The uppercase "HTTP" scheme still counts as downloadable, and an rtsp remote track does
		// not. The descriptions array holds only nulls.
		Playlist p = new Playlist.Expander("x", "X").expand(
				new String[] {"https://a/1.mp3", "HTTP://a/2.mp3", "rtsp://a/3", "/sdcard/4.mp3", "howes/5.mp3", "https://a/6.mp3"},
				new String[] {"1", "2", "3", "4", "5", "6"}, new String[6],
				new String[] {"remote", "remote", "remote", "local", "asset", "excluded"}).build();
		String kinds = "";
		for (int i = 0; i < p.size(); i++) {
			AudioItem t = p.getItem(i);
			kinds += (t.isDownloadable() ? "d" : "") + (t.isLocalFile() ? "l" : "") + (t.isAssetFile() ? "a" : "") + (t.isExcluded() ? "x" : "") + ",";
		}
		assertEquals("d,d,,l,a,x,", kinds);

		AudioItem t = p.getItem(3);
		t.artist = "Ann";
		t.durationSeconds = 61;
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(t, 0);
		parcel.setDataPosition(0);
		// The parcel round trip keeps the local-file kind along with the fields set above.
		AudioItem back = parcel.readParcelable(AudioItem.class.getClassLoader());
		assertEquals("/sdcard/4.mp3|4|Ann|61|true", String.join("|", back.uri, back.title, back.artist, "" + back.durationSeconds, "" + back.isLocalFile()));
		// isSameItem matches the unparcelled copy with its source and not with a different track.
		assertTrue(back.isSameItem(t) && !back.isSameItem(p.getItem(0)));
	}

	@Test
	public void statusHelpersReadTheStoredStatus() {
		assertEquals(PlaylistStatus.UNKNOWN, Podcast26192_PlaylistManager.readStatus(host.app));
		for (PlaylistStatus s : PlaylistStatus.values()) {
			// Each status is written under the key STATUS and read back. isLoading holds for
			// LOADING and EXPANDING, isSaving for SAVING and EXPANDING, and isExpanding only for
			// EXPANDING.
			host.app.getSharedPreferences("com.quarolio.Howes.Podcast26192.PlaylistManager", 0).edit().putString("STATUS", s.name()).commit();
			assertEquals(s, Podcast26192_PlaylistManager.readStatus(host.app));
			String expected = (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING ? "L" : "") + (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING ? "S" : "") + (s == PlaylistStatus.EXPANDING ? "E" : "");
			assertEquals(s.name(), expected, (Podcast26192_PlaylistManager.isLoading(host.app) ? "L" : "") + (Podcast26192_PlaylistManager.isSaving(host.app) ? "S" : "") + (Podcast26192_PlaylistManager.isExpanding(host.app) ? "E" : ""));
		}
	}
}
