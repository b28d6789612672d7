package com.quarolio.Howes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android would: the launcher page from the manifest, its services run by
 * Host. Prints what the podcast page shows, opens the first episode and prints that page.
 * Run: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		PrintStream out = System.out;
		// Robolectric reports every broadcast on stderr; the pages' text is what this prints.
		System.setErr(new PrintStream(OutputStream.nullOutputStream()));
		Host host = new Host().bindable(AudioCacheService.class, "com.quarolio.Howes.AudioCache.action.START")
				.bindable(AudioService.class, "com.quarolio.Howes.audio.action.START");
		Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
		Activity podcast = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		host.run();
		ListView list = podcast.findViewById(R.id.episode_list);
		out.println("== " + podcast.getTitle());
		for (int i = 0; i < list.getAdapter().getCount(); i++) out.println("  " + list.getAdapter().getItem(i));
		assertEquals(5, list.getAdapter().getCount());

		list.performItemClick(null, 0, 0);
		Intent open = shadowOf(podcast).getNextStartedActivity();
		Activity episode = Robolectric.buildActivity(
				Class.forName(open.getComponent().getClassName()).asSubclass(Activity.class), open).setup().get();
		host.run();
		out.println("== " + episode.getTitle());
		for (int id : new int[] {R.id.title_text, R.id.track_text, R.id.date_text, R.id.description_text,
				R.id.time_current, R.id.time_total, R.id.status_text}) {
			TextView view = episode.findViewById(id);
			if (view.isShown() && view.getText().length() > 0) out.println("  " + view.getText());
		}
		assertEquals("1 of 5", ((TextView) episode.findViewById(R.id.track_text)).getText().toString());
	}
}
