/*
 * Checks DateParser on RFC 822 style and ISO 8601 dates, and TimeFormat's clock strings and byte
 * sizes. Every accepted date form must give the same epoch millis as T, and malformed input must
 * give null rather than throw.
 */
package com.quarolio.Howes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EpisodeFormatTest {
	private static final long T = 1704191400000L; // 2024-01-02T10:30:00Z

	@Test
	public void datesOfRssAndIsoFeeds() {
		assertEquals(T, DateParser.parse("Tue, 02 Jan 2024 10:30:00 GMT").getTime());
		// Surrounding spaces are trimmed, a one-digit day is accepted, and the +0100 offset turns
		// 11:30 back into 10:30 UTC.
		assertEquals(T, DateParser.parse(" Tue, 2 Jan 2024 11:30:00 +0100 ").getTime());
		assertEquals(T, DateParser.parse("02 Jan 2024 10:30 GMT").getTime());
		assertEquals(T, DateParser.parse("2024-01-02T10:30:00Z").getTime());
		// Fractional seconds are kept: .250 adds 250 ms.
		assertEquals(T + 250, DateParser.parse("2024-01-02T10:30:00.250Z").getTime());
		assertEquals(T, DateParser.parse("2024-01-02T05:30:00-05:00").getTime());
		Calendar day = Calendar.getInstance();
		day.clear();
		day.set(2024, 0, 2);
		// A bare date is compared with local midnight, built by Calendar in the default time zone.
		assertEquals(day.getTime(), DateParser.parse("2024-01-02"));
		// Nulls, empty text, impossible month or day numbers, unknown month names and trailing
		// junk must all come back as null.
		for (String bad : new String[] { null, "", "yesterday", "2024-13-45", "Tue, 02 Foo 2024 10:30:00 GMT", "2024-01-02T10:30:00Zjunk" }) {
			assertNull(bad, DateParser.parse(bad));
		}
	}

	@Test
	public void timesAndByteSizes() {
		// formatPosition takes milliseconds and truncates, so 999 ms is still 0:00. formatDuration
		// takes seconds.
		assertEquals("0:00", TimeFormat.formatPosition(999));
		assertEquals("1:05", TimeFormat.formatPosition(65000));
		assertEquals("59:59", TimeFormat.formatDuration(3599));
		assertEquals("1:00:00", TimeFormat.formatDuration(3600));
		// 36069000 ms is 36069 s, which is 10 h, 1 min and 9 s. Hours appear only when nonzero and
		// are not padded.
		assertEquals("10:01:09", TimeFormat.formatPosition(36069000L));
		Context context = RuntimeEnvironment.getApplication();
		assertEquals("Downloading 1.5 kB of 2.0 MB", TimeFormat.formatDownloadProgress(context, 1500, 2000000,
			context.getString(R.string.downloading_x_of_y_bytesize)));
		assertEquals("Downloading 512 B", TimeFormat.formatDownloadBytes(context, 512,
			context.getString(R.string.downloading_x_bytesize)));
		// toKilobytes rounds down: 2047 bytes give 1, not 2.
		assertEquals(1, TimeFormat.toKilobytes(2047));
	}
}
