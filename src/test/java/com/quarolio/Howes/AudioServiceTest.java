/*
 * Drives AudioService through the same start intents the app sends, with Host delivering them and
 * ShadowMediaPlayer giving every source a fixed duration that prepares at once. Each test starts
 * from a three-track playlist whose middle track is excluded and records the service's broadcasts.
 * It then checks the sequence of states, the player's data source and the position. Time passes
 * only when the main looper is idled for a span of virtual time, so position ticks and track
 * completions happen at exact moments.
 */
package com.quarolio.Howes;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String P = "com.quarolio.Howes.";
	private static final String A = "http://127.0.0.1/a.mp3", X = "http://127.0.0.1/x.mp3", C = "http://127.0.0.1/c.mp3";
	private final Host host = new Host();
	private List<Intent> got;
	private AudioService audio;
	private AudioCacheService cache;
	private Playlist playlist;

	@Before
	public void setUp() {
		// Registered before either service is created, so the very first broadcasts are captured
		// too.
		got = host.record(P + "broadcast.STATE_CHANGED", P + "broadcast.POSITION_CHANGED", P + "broadcast.TRACK_CHANGED", P + "broadcast.ERROR");
		// Set up before AudioService exists, so a bind with this action reaches the same cache
		// instance that the tests later fill and query.
		host.bindable(AudioCacheService.class, P + "AudioCache.action.START");
		cache = host.service(AudioCacheService.class);
		audio = host.service(AudioService.class);
		String[] texts = {"a", "x", "c"};
		// The arrays are URIs, titles, descriptions and track types. The "excluded" middle entry
		// is the one completion must skip.
		playlist = new Playlist.Expander("p", "P").expand(new String[] {A, X, C}, texts, texts, new String[] {"remote", "excluded", "remote"}).build();
		audio.setPlaylist(playlist);
		idle(0);
	}

	private void idle(long ms) {
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Each command carries player type 2 and a seek position. host.start() calls onStartCommand,
	 * and idle(0) runs what that posted.
	 */
	private void send(String action, int index, int seekTo) {
		host.app.startService(new Intent(P + "audio.action." + action, null, host.app, AudioService.class)
				.putExtra(P + "extra.TRACK_INDEX", index).putExtra(P + "extra.PLAYER_TYPE", 2).putExtra(P + "extra.SEEK_TO", seekTo));
		host.start();
		idle(0);
	}

	private MediaPlayer player() {
		// Read from the service's private field; the tests expect null after a stop or an error.
		return ReflectionHelpers.getField(audio, "player");
	}

	private List<String> got(String action, String extra) {
		List<String> values = new ArrayList<>();
		// A broadcast without the extra still adds a null, so the list size counts broadcasts of
		// that action.
		for (Intent i : got) if (i.getAction().equals(P + "broadcast." + action)) values.add(i.hasExtra(P + "extra." + extra) ? String.valueOf(i.getExtras().get(P + "extra." + extra)) : null);
		return values;
	}

	@Test
	public void playsTheStreamOrTheDownloadedFile() {
		// The 2000 ms seek is applied as playback starts, which is why the position reads 2000
		// right away.
		send("PLAY", 0, 2000);
		assertEquals(asList("Preparing", "Playing"), got("STATE_CHANGED", "STATE"));
		assertEquals(DataSource.toDataSource(A), shadowOf(player()).getDataSource());
		assertTrue(audio.isStreaming());
		assertEquals(2000, audio.getPosition());
		assertEquals(Host.MEDIA_DURATION_MS, audio.getDuration());
		assertEquals(AudioService.PlaybackState.Playing, playlist.state);
		assertEquals(0, playlist.getCurrentIndex());
		Intent state = got.get(got.size() - 1);
		assertEquals(2, state.getIntExtra(P + "extra.PLAYER_TYPE", 0));
		assertEquals(A, ((AudioItem) state.getParcelableExtra(P + "extra.CURRENT_ITEM")).uri);

		// Giving C a cached path and marking it downloaded makes the next play open the file
		// instead of the stream.
		cache.setFilePath(C, "/cache/c.mp3");
		cache.setDownloaded(C, true);
		send("PLAY", 2, 0);
		assertEquals(DataSource.toDataSource("/cache/c.mp3"), shadowOf(player()).getDataSource());
		assertTrue(audio.isPlayingFromFile() && audio.isPlaying());
		assertEquals(2, audio.currentTrackIndex);
		assertEquals(C, audio.getCurrentItem().uri);
	}

	@Test
	public void pauseResumeSeekAndStop() {
		assertEquals("", audio.getCurrentItem().uri);
		send("PLAY", 0, 0);
		// 2500 ms of virtual time yields exactly two position broadcasts, at 1000 and 2000, one
		// per second of playback.
		idle(2500);
		assertEquals(asList(A, A), got("POSITION_CHANGED", "FILE"));
		assertEquals(asList("1000", "2000"), got("POSITION_CHANGED", "SEEK_POSITION"));
		send("PAUSE", 0, 0);
		int position = audio.getPosition();
		MediaPlayer player = player();
		// Three more seconds while paused must add no position broadcast, so the count stays at 2.
		idle(3000);
		assertTrue(audio.isPaused() && audio.isReady());
		assertEquals(2, got("POSITION_CHANGED", "FILE").size());
		// Even with the playlist flagged as changed, resuming the same index keeps the same
		// MediaPlayer and the paused position.
		audio.setPlaylistChanged(true);
		send("PLAY", 0, 0);
		assertSame(player, player());
		assertEquals(position, audio.getPosition());
		audio.seekTo(500);
		idle(0);
		assertEquals(500, audio.getPosition());
		send("STOP", 0, 0);
		assertEquals(asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), got("STATE_CHANGED", "STATE"));
		assertFalse(audio.isReady() || audio.isStreaming());
		assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
		assertEquals(0, audio.getPosition());
		assertTrue(shadowOf(audio).isStoppedBySelf());
	}

	@Test
	public void completionSkipsExcludedAndStopsAfterTheLast() {
		send("PLAY", 0, 0);
		// Duration plus 100 ms finishes track 0. The next track is index 2, because index 1 is
		// excluded, and only one TRACK_CHANGED is sent.
		idle(Host.MEDIA_DURATION_MS + 100);
		assertEquals(asList("2"), got("TRACK_CHANGED", "TRACK_INDEX"));
		assertEquals(DataSource.toDataSource(C), shadowOf(player()).getDataSource());
		assertEquals(2, playlist.getCurrentIndex());
		assertTrue(audio.isPlaying());
		// Finishing the last track sends no further track change, ends in Stopped and releases the
		// player.
		idle(Host.MEDIA_DURATION_MS + 100);
		assertEquals(1, got("TRACK_CHANGED", "TRACK_INDEX").size());
		assertEquals(asList("Preparing", "Playing", "Preparing", "Playing", "Stopped"), got("STATE_CHANGED", "STATE"));
		assertNull(player());
	}

	@Test
	public void playerErrorsStop() {
		send("PLAY", 0, 0);
		// A server-died error gives one ERROR broadcast, marks A as ERROR in the cache and stops
		// playback.
		shadowOf(player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		idle(0);
		assertEquals(1, got("ERROR", "STATE").size());
		assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(A));
		assertEquals(AudioService.PlaybackState.Stopped, playlist.state);
		assertNull(player());

		// An IOException registered for C's source makes opening it fail, so this play goes from
		// Preparing straight to Stopped.
		ShadowMediaPlayer.addException(DataSource.toDataSource(C), new IOException("unreadable"));
		send("PLAY", 2, 0);
		assertEquals(2, got("ERROR", "STATE").size());
		assertEquals(asList("Preparing", "Playing", "Stopped", "Preparing", "Stopped"), got("STATE_CHANGED", "STATE"));
		assertNull(player());
	}
}
