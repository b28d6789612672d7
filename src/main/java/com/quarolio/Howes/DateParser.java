package com.quarolio.Howes;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads feed dates: RFC 822 (RSS pubDate) and ISO 8601.
 */
public class DateParser {
	private static final String[] RFC_822_PATTERNS = {
		"EEE, d MMM yyyy HH:mm:ss z",
		"EEE, d MMM yyyy HH:mm z",
		"d MMM yyyy HH:mm:ss z",
		"d MMM yyyy HH:mm z",
	};

	private static final String[] ISO_8601_PATTERNS = {
		"yyyy-MM-dd'T'HH:mm:ss.SSSZ",
		"yyyy-MM-dd'T'HH:mm:ssZ",
		"yyyy-MM-dd'T'HH:mmZ",
		"yyyy-MM-dd'T'HH:mm:ss.SSS",
		"yyyy-MM-dd'T'HH:mm:ss",
		"yyyy-MM-dd",
	};

	/**
	 * The date, or null when the text is empty or in neither form.
	 */
	public static Date parse(String text) {
		if (text == null) return null;
		text = text.trim();
		if (text.length() == 0) return null;

		Date date = parse(text, RFC_822_PATTERNS);
		if (date != null) return date;

		// ISO zones "Z" and "+hh:mm" become the "+hhmm" form that the Z pattern reads.
		String iso = text.replaceFirst("[Zz]$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
		return parse(iso, ISO_8601_PATTERNS);
	}

	private static Date parse(String text, String[] patterns) {
		for (String pattern : patterns) {
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			format.setLenient(false);
			ParsePosition position = new ParsePosition(0);
			Date date = format.parse(text, position);
			// The whole text must be read, so a longer form is not taken for a shorter one.
			if ((date != null) && (position.getIndex() == text.length())) return date;
		}
		return null;
	}
}
