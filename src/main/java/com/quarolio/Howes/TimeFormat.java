package com.quarolio.Howes;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats playback times (m:ss, or h:mm:ss from an hour on) and download byte counts.
 */
public class TimeFormat {
	/**
	 * A position in milliseconds.
	 */
	public static String formatPosition(long milliseconds) {
		return formatDuration(milliseconds / 1000);
	}

	/**
	 * A duration in seconds.
	 */
	public static String formatDuration(long seconds) {
		long hours = seconds / 3600;
		long minutes = (seconds / 60) % 60;
		long secs = seconds % 60;

		if (hours > 0) return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
		return String.format(Locale.US, "%d:%02d", minutes, secs);
	}

	/**
	 * Fills format's two places with the bytes so far and the total, as short file sizes.
	 */
	public static String formatDownloadProgress(Context context, long bytes, long totalBytes, String format) {
		return String.format(format, Formatter.formatShortFileSize(context, bytes),
			Formatter.formatShortFileSize(context, totalBytes));
	}

	/**
	 * Fills format's one place with the bytes so far, as a short file size.
	 */
	public static String formatDownloadBytes(Context context, long bytes, String format) {
		return String.format(format, Formatter.formatShortFileSize(context, bytes));
	}

	public static int toKilobytes(long bytes) {
		return (int)(bytes / 1024);
	}
}
