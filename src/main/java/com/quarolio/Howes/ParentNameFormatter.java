package com.quarolio.Howes;

import android.content.Context;

/**
 * Names the parent page at an index of R.array.activity_000_classes, from the matching entry of
 * R.array.activity_000_titles.
 */
public class ParentNameFormatter {
	/**
	 * The title, or "" when no page has this index (such as -1).
	 */
	public static String format(Context context, int index) {
		String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
		if ((index < 0) || (index >= titles.length)) return "";
		return titles[index];
	}
}
