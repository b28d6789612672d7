/*
 * Lets a WebView take part in nested vertical scrolling. Each NestedScrollingChild method is
 * delegated to a NestedScrollingChildHelper created in every constructor. onTouchEvent offers each
 * drag distance to the nested parent before and after the WebView's own share, and passes an
 * offset copy of each event on to WebView. nestedOffsetY holds how far the parent has moved this
 * view during the current gesture, so the copy's coordinates stay consistent.
 */
package com.quarolio.Howes;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * WebView that takes part in nested scrolling.
 */
public class NestedScrollWebView extends WebView implements android.support.v4.view.NestedScrollingChild {
	public static final String TAG = NestedScrollWebView.class.getSimpleName();

	private int lastTouchY;
	private final int[] scrollOffset = new int[2];
	private final int[] scrollConsumed = new int[2];
	private int nestedOffsetY;
	private android.support.v4.view.NestedScrollingChildHelper childHelper;

	public NestedScrollWebView(Context context) {
		super(context);
		initHelper();
	}

	public NestedScrollWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initHelper();
	}

	public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initHelper();
	}

	private void initHelper() {
		childHelper = new android.support.v4.view.NestedScrollingChildHelper(this);
		setNestedScrollingEnabled(true);
	}

	@Override
	public boolean dispatchNestedFling(final float velocityX,
			final float velocityY, final boolean consumed) {
		return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
	}

	@Override
	public boolean dispatchNestedPreFling(final float velocityX,
			final float velocityY) {
		return childHelper.dispatchNestedPreFling(velocityX, velocityY);
	}

	@Override
	public boolean dispatchNestedPreScroll(final int dx, final int dy,
			final int[] consumed, final int[] offsetInWindow) {
		return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
	}

	@Override
	public boolean dispatchNestedScroll(final int dxConsumed,
			final int dyConsumed, final int dxUnconsumed,
			final int dyUnconsumed, final int[] offsetInWindow) {
		return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed,
				dyUnconsumed, offsetInWindow);

	}

	@Override
	public boolean hasNestedScrollingParent() {
		return childHelper.a();
	}

	@Override
	public boolean isNestedScrollingEnabled() {
		return childHelper.a;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		boolean handled = false;
		// The copy is the one that gets shifted, leaving the caller's event unchanged, and it is
		// recycled before returning.
		MotionEvent vtev = MotionEvent.obtain(event);

		final int action = android.support.v4.view.MotionEventCompat.a(event);

		if (action == MotionEvent.ACTION_DOWN) {
			nestedOffsetY = 0;
		}

		final int y = (int) event.getY();
		// Adds the movement already caused by the parent in this gesture, so WebView sees
		// coordinates as if the view had not moved.
		vtev.offsetLocation(0, nestedOffsetY);

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			lastTouchY = y;
			// start NestedScroll
			startNestedScroll(android.view.View.SCROLL_AXIS_VERTICAL);
			// dispatch to WebView, too.
			handled = super.onTouchEvent(vtev);
			break;
		case MotionEvent.ACTION_MOVE:
			// A positive value means the finger moved up. For example, lastTouchY 500 and y 470
			// give deltaY 30.
			int deltaY = lastTouchY - y;
			// NestedPreScroll
			if (dispatchNestedPreScroll(0, deltaY, scrollConsumed,
					scrollOffset)) {
				// If the parent consumes 10 of that 30, deltaY becomes 20 for the WebView.
				deltaY -= scrollConsumed[1];
				vtev.offsetLocation(0, scrollOffset[1]);
				nestedOffsetY += scrollOffset[1];
			}
			int oldY = getScrollY();
			lastTouchY = y - scrollOffset[1];
			// The clamp is applied only at the top. For example, oldY 5 and deltaY -20 give
			// newScrollY 0, dyConsumed -5 and dyUnconsumed -15, and that -15 is offered to the
			// parent.
			int newScrollY = Math.max(0, oldY + deltaY);
			int dyConsumed = newScrollY - oldY;
			int dyUnconsumed = deltaY - dyConsumed;

			// NestedScroll
			if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed,
					scrollOffset)) {
				lastTouchY -= scrollOffset[1];
				vtev.offsetLocation(0, scrollOffset[1]);
				nestedOffsetY += scrollOffset[1];
			}

			// dispatch to WebView
			handled = super.onTouchEvent(vtev);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
		// A second finger going down or up also ends the nested scroll, and a new one only starts
		// on the next ACTION_DOWN.
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_UP:
			// stop NestedScroll
			stopNestedScroll();

			// dispatch to WebView
			handled = super.onTouchEvent(vtev);
			break;
		}

		vtev.recycle();
		return handled;
	}

	@Override
	public void setNestedScrollingEnabled(final boolean enabled) {
		childHelper.setNestedScrollingEnabled(enabled);
	}

	@Override
	public boolean startNestedScroll(final int axes) {
		return childHelper.startNestedScroll(axes);
	}

	@Override
	public void stopNestedScroll() {
		childHelper.b();
	}

}
