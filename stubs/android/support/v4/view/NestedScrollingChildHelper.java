/*
 * Walks up the view's parents to find one that accepts a nested scroll, then passes the view's
 * scrolls, pre-scrolls and flings to that parent through the framework ViewParent calls, reporting
 * in offsetInWindow how far the view moved in its window.
 */
package android.support.v4.view;

import android.view.View;
import android.view.ViewParent;

/**
 * Stand-in for the support library's NestedScrollingChildHelper: finds the nested-scrolling parent
 * and hands each scroll and fling on through the framework's ViewParent nested-scroll calls.
 */
public class NestedScrollingChildHelper {
	private final View view;
	private ViewParent parent;
	private int[] tempConsumed;
	/** Nested scrolling is enabled. */
	public boolean a;

	public NestedScrollingChildHelper(View view) {
		this.view = view;
	}

	public void setNestedScrollingEnabled(boolean enabled) {
		if (a) view.stopNestedScroll();
		a = enabled;
	}

	/** A nested-scrolling parent took the current scroll. */
	public boolean a() {
		return parent != null;
	}

	public boolean startNestedScroll(int axes) {
		if (a()) return true;
		if (a) {
			View child = view;
			for (ViewParent p = view.getParent(); p != null; p = p.getParent()) {
				if (p.onStartNestedScroll(child, view, axes)) {
					parent = p;
					p.onNestedScrollAccepted(child, view, axes);
					return true;
				}
				if (p instanceof View) child = (View) p;
			}
		}
		return false;
	}

	/** Stops the nested scroll. */
	public void b() {
		if (parent != null) {
			parent.onStopNestedScroll(view);
			parent = null;
		}
	}

	public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
		if (a && parent != null) {
			if (dxConsumed != 0 || dyConsumed != 0 || dxUnconsumed != 0 || dyUnconsumed != 0) {
				int[] start = location(offsetInWindow);
				parent.onNestedScroll(view, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
				moved(offsetInWindow, start);
				return true;
			} else if (offsetInWindow != null) {
				offsetInWindow[0] = 0;
				offsetInWindow[1] = 0;
			}
		}
		return false;
	}

	public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
		if (a && parent != null) {
			if (dx != 0 || dy != 0) {
				int[] start = location(offsetInWindow);
				if (consumed == null) {
					if (tempConsumed == null) tempConsumed = new int[2];
					consumed = tempConsumed;
				}
				consumed[0] = 0;
				consumed[1] = 0;
				parent.onNestedPreScroll(view, dx, dy, consumed);
				moved(offsetInWindow, start);
				return consumed[0] != 0 || consumed[1] != 0;
			} else if (offsetInWindow != null) {
				offsetInWindow[0] = 0;
				offsetInWindow[1] = 0;
			}
		}
		return false;
	}

	public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
		return a && parent != null && parent.onNestedFling(view, velocityX, velocityY, consumed);
	}

	public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
		return a && parent != null && parent.onNestedPreFling(view, velocityX, velocityY);
	}

	private int[] location(int[] offsetInWindow) {
		int[] start = new int[2];
		if (offsetInWindow != null) view.getLocationInWindow(start);
		return start;
	}

	/** Leaves in offsetInWindow how far the view moved in its window. */
	private void moved(int[] offsetInWindow, int[] start) {
		if (offsetInWindow != null) {
			view.getLocationInWindow(offsetInWindow);
			offsetInWindow[0] -= start[0];
			offsetInWindow[1] -= start[1];
		}
	}
}
