package com.quarolio.Howes;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Links to the app stores that Market134641 opens.
 */
public class StoreLinks {

	public static boolean isAmazonDevice() {
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/**
	 * The package name of a "details?id=" sub-link, or "" for any other sub-link.
	 */
	public static String getAmazonAppName(String subLink) {
		if (!subLink.startsWith("details?id=")) return "";
		String name = subLink.substring("details?id=".length());
		int end = name.indexOf('&');
		return end < 0 ? name : name.substring(0, end);
	}

	/**
	 * This build is published on no store besides Play and Amazon, so there is no alternate store
	 * and no link to one.
	 */
	public static boolean isAlternateStore() {
		return false;
	}

	public static String getAlternateStoreLink(Context context, String subLink) {
		return null;
	}

	/**
	 * Opens the primary link, or the fallback when no activity takes the primary one.
	 */
	public static void openLink(Context context, String primaryLink, String fallbackLink) {
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(primaryLink)));
		} catch (ActivityNotFoundException e) {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackLink)));
		}
	}
}
