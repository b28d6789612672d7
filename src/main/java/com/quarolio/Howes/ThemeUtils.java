package com.quarolio.Howes;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads values from the page's theme.
 */
public class ThemeUtils {
	/**
	 * The resource (such as a style) that the theme attribute names, or 0 when the theme does not
	 * set it.
	 */
	public static int getAttrResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true)) return value.resourceId;
		return 0;
	}

	/**
	 * The text colour (android:textColorPrimary) set in the style resId, or 0 when it sets none.
	 */
	public static int getAttrValue(Context context, int resId) {
		TypedArray values = context.obtainStyledAttributes(resId, new int[] { android.R.attr.textColorPrimary });
		int color = values.getColor(0, 0);
		values.recycle();
		return color;
	}

	/**
	 * The colour at the primary text opacity (0xDF) the page's text uses.
	 */
	public static int getColor(int value) {
		return (value & 0x00FFFFFF) | 0xDF000000;
	}
}
