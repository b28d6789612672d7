package com.quarolio.Howes;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's ad helper. Ads are not rebuilt: there is no ad network here, so the ad
 * layout stays empty and no interstitial ever shows; each call does nothing.
 */
public class AdHelper {

	public static void show(Activity activity, LinearLayout adLayout) {
	}

	public static void onActivityStop(Activity activity) {
	}

	public static void onInterstitialStateChanged() {
	}
}
