/*
 * Robolectric tests of the podcast list page: its long-click track-info dialog, and how it loads
 * and cancels the playlist through Podcast26192_PlaylistManager. Track metadata is supplied
 * through ShadowMediaMetadataRetriever, keyed by each file's DataSource. Host runs the services
 * the page starts before anything is asserted.
 */
package com.quarolio.Howes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.ListView;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PodcastPageTest {
	private final Host host = new Host();

	/**
	 * Long-clicks a list row and expects a ProgressDialog to appear at once. It then polls up to
	 * 250 times, 20 ms apart (about 5 s), until a later dialog replaces the progress dialog, and
	 * returns that later dialog. If a toast is shown instead, the latest dialog may be the
	 * progress dialog itself.
	 */
	private Dialog about(ListView list, int index) throws InterruptedException {
		list.getOnItemLongClickListener().onItemLongClick(list, null, index, index);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		for (int i = 0; i < 250 && (ShadowDialog.getLatestDialog() instanceof ProgressDialog); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void aboutShowsTheTagsBlanksOrAToast() throws Exception {
		String[] files = host.app.getResources().getStringArray(R.array.Podcast26192_files);
		// The key has an empty header map, so it must match the data source the page sets for
		// metadata lookups to find it.
		DataSource first = DataSource.toDataSource(files[0], new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(first, MediaMetadataRetriever.METADATA_KEY_TITLE, "First Light");
		ShadowMediaMetadataRetriever.addMetadata(first, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Howes");
		ShadowMediaMetadataRetriever.addMetadata(first, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Season One");
		// A retriever exception for the third file is expected to produce a toast and to leave its
		// message in trackErrorMessage.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(files[2], new HashMap<String, String>()),
				new IllegalArgumentException("unreadable"));
		Podcast26192 page = Robolectric.buildActivity(Podcast26192.class).setup().get();
		host.run();
		ListView list = page.findViewById(R.id.episode_list);
		assertEquals(5, list.getAdapter().getCount());

		AlertDialog dialog = (AlertDialog) about(list, 0);
		String text = shadowOf(dialog).getMessage().toString();
		// Passing text as the assertion message shows the whole dialog text if the check fails.
		assertTrue(text, text.contains("Track: First Light") && text.contains("Artist: Ann Howes")
				&& text.contains("Album: Season One") && text.startsWith("Why we started"));
		assertEquals("1. First Light", shadowOf(dialog).getTitle().toString());

		dialog = (AlertDialog) about(list, 1);
		assertEquals(Podcast26192_PlaylistManager.getCurrentPlaylist().getItem(1).description,
				shadowOf(dialog).getMessage().toString());

		about(list, 2);
		assertEquals(page.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertEquals("unreadable", page.trackErrorMessage);
	}

	@Test
	public void aSavedPlaylistIsLoadedAndLeavingWhileTheManagerWorksCancelsIt() {
		Robolectric.buildActivity(Podcast26192.class).setup();
		host.run();
		// The first launch expands the playlist and is expected to leave SAVED as the status.
		assertEquals(PlaylistStatus.SAVED, Podcast26192_PlaylistManager.readStatus(host.app));
		// With no current playlist, the next launch is expected to read the saved one, set the
		// status to FRESH and still list five episodes.
		Podcast26192_PlaylistManager.setCurrentPlaylist(null);
		ActivityController<Podcast26192> controller = Robolectric.buildActivity(Podcast26192.class).setup();
		host.run();
		assertEquals(PlaylistStatus.FRESH, Podcast26192_PlaylistManager.readStatus(host.app));
		assertEquals(5, ((ListView) controller.get().findViewById(R.id.episode_list)).getAdapter().getCount());

		// Writes EXPANDING into the manager's preferences, so stopping the page is expected to
		// send the manager's CANCEL action.
		host.app.getSharedPreferences("com.quarolio.Howes.Podcast26192.PlaylistManager", 0).edit()
				.putString("STATUS", PlaylistStatus.EXPANDING.name()).commit();
		controller.stop();
		assertEquals("com.quarolio.Howes.Podcast26192.PlaylistManager.action.CANCEL",
				shadowOf(host.app).getNextStartedService().getAction());
	}
}
