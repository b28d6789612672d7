/*
 * Robolectric test of the preferences page. It picks a play mode in the row's dialog, checks both
 * the row text and PodcastPreferences.getDefaultPlayMode, and checks that a new page shows the
 * stored choice.
 */
package com.quarolio.Howes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {
	/**
	 * The play-mode row is the first child of the first child of the content view.
	 */
	private static ViewGroup row(PodcastPreferences page) {
		ViewGroup content = page.findViewById(R.id.podcast_pref_content);
		return (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
	}

	private static String text(ViewGroup row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void choosingDownloadStoresItAndUpCloses() {
		PodcastPreferences page = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
		assertEquals("Preferences", page.getActionBar().getTitle());
		ViewGroup row = row(page);
		assertEquals("Default play mode", text(row, android.R.id.text1));
		assertEquals("Stream", text(row, android.R.id.text2));
		assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(page));

		row.performClick();
		// Item 1 of the choice dialog is "Download and play". The choice is expected to close the
		// dialog and update the row's summary at once.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("Download and play", text(row, android.R.id.text2));
		assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(page));

		shadowOf(page).clickMenuItem(android.R.id.home);
		assertTrue(page.isFinishing());
		// A new activity shows the stored choice, so the value outlives the finished page.
		PodcastPreferences again = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
		assertEquals("Download and play", text(row(again), android.R.id.text2));
	}
}
