package android.support.v4.view;

import android.view.MotionEvent;

/**
 * Stand-in for the support library's MotionEventCompat: the framework event's masked action.
 */
public class MotionEventCompat {
	/** The action without the pointer index. */
	public static int a(MotionEvent event) {
		return event.getActionMasked();
	}
}
