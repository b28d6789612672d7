package android.support.v4.view;

import android.view.View;

/**
 * Stand-in for the support library's ViewCompat (obfuscated as z): the framework View's calls.
 */
public class z {
	/** Redraws the view on the next animation frame. */
	public static void c(View view) {
		view.postInvalidateOnAnimation();
	}
}
