/*
 * Tests the app's library pieces under Robolectric: the store link, drag forwarding from the
 * WebView to a nested-scrolling parent, scrim painting of window insets, capture of texture limits
 * and interstitial bookkeeping. Each test fakes just the Android side its piece touches. That
 * means installed viewer activities, a parent layout that overrides the nested-scroll callbacks, a
 * recording canvas, or a subclass with settable ad state. It then asserts what the piece did with
 * it.
 */
package com.quarolio.Howes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.RenderNode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {
	final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Runs the store link and returns the URI of the activity it started. It throws if nothing was
	 * started.
	 */
	private String opened(Activity page) {
		new Market134641().runIntent(page);
		return shadowOf(page).getNextStartedActivity().getDataString();
	}

	/**
	 * Installs a fake activity that views URIs of this scheme, so such an intent resolves once
	 * activity checking is on.
	 */
	private void viewer(String scheme) throws Exception {
		ComponentName store = new ComponentName("store." + scheme, "View");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme(scheme);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, filter);
	}

	@Test
	public void storeLinkFallsBackToWebAndKnowsAmazon() throws Exception {
		Activity page = Robolectric.buildActivity(Activity.class).setup().get();
		// With checking on, startActivity succeeds only for intents some installed activity
		// resolves, so the chosen link depends on which viewers exist.
		shadowOf(app).checkActivities(true);
		viewer("http");
		// With only a web viewer, the web store page is opened.
		assertEquals("http://play.google.com/store/apps/details?id=com.quarolio.Howes", opened(page));
		viewer("market");
		// Once a market viewer exists, the market URI is preferred.
		assertEquals("market://details?id=com.quarolio.Howes", opened(page));
		ShadowBuild.setManufacturer("Amazon");
		// Reporting Amazon as the manufacturer switches to the Amazon web URL, even though a
		// market viewer is installed.
		assertEquals("http://www.amazon.com/gp/mas/dl/com.quarolio.Howes", opened(page));
		viewer("amzn");
		assertEquals("amzn://apps/com.quarolio.Howes", opened(page));

		Resources res = app.getResources();
		// Resources that return a developer sublink. The wrapper below hands them out and names
		// itself the application context, so runIntent reads this string.
		Resources developerLink = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
			@Override
			public String getString(int id) {
				return id == R.string.Market134641_sublink ? "developer?id=Quarolio" : super.getString(id);
			}
		};
		new Market134641().runIntent(new ContextWrapper(page) {
			@Override
			public Context getApplicationContext() {
				return this;
			}

			@Override
			public Resources getResources() {
				return developerLink;
			}
		});
		// With this sublink, no activity is started and a toast is shown instead.
		assertNull(shadowOf(page).getNextStartedActivity());
		assertEquals("Unable to open the store link.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void dragIsOfferedToNestedScrollingParent() {
		List<String> log = new ArrayList<>();
		// The parent logs each nested-scroll callback. In pre-scroll it takes a third of dy and
		// shifts the child by the opposite amount.
		FrameLayout parent = new FrameLayout(app) {
			@Override
			public boolean onStartNestedScroll(View child, View target, int axes) {
				return log.add("start " + axes);
			}

			@Override
			public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
				consumed[1] = dy / 3;
				target.offsetTopAndBottom(-consumed[1]);
				log.add("pre " + dy);
			}

			@Override
			public void onNestedScroll(View target, int dxc, int dyc, int dxu, int dyu) {
				log.add("scroll " + dyc + " " + dyu);
			}

			@Override
			public void onStopNestedScroll(View target) {
				log.add("stop");
			}
		};
		NestedScrollWebView web = new NestedScrollWebView(app);
		parent.addView(web);
		Robolectric.setupActivity(Activity.class).setContentView(parent);
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		// Moving from 100 to 130 gives dy -30; the parent takes -10 and the remaining -20 is
		// reported unconsumed. Moving on to 70 gives dy 50, not 60, because the 10 px shift is
		// subtracted; the parent takes 16 and the view consumes 34.
		int[] ys = {100, 130, 70, 70};
		for (int i = 0; i < 4; i++) {
			MotionEvent event = MotionEvent.obtain(0, 0, actions[i], 5, ys[i], 0);
			web.onTouchEvent(event);
			// onTouchEvent must leave the caller's event coordinates as they were.
			assertEquals(ys[i], event.getY(), 0);
		}
		assertEquals("[start 2, pre -30, scroll 0 -20, pre 50, scroll 34 0, stop]", log.toString());
		// ACTION_UP ends the nested scroll, so no parent remains attached.
		assertFalse(web.hasNestedScrollingParent());
	}

	@Test
	public void scrimPaintsTheFourInsetBands() {
		for (int kind = 0; kind < 2; kind++) {
			AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#80FF0000").build();
			View view = kind == 0 ? new ScrimInsetsFrameLayout(app, attrs) : new ScrimInsetsLinearLayout(app, attrs);
			view.layout(0, 0, 100, 200);
			Canvas canvas = new Canvas(Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888));
			ShadowCanvas drawn = Shadow.extract(canvas);
			view.draw(canvas);
			// Before any insets arrive, nothing is painted.
			assertEquals(0, drawn.getRectPaintHistoryCount());
			view.dispatchApplyWindowInsets(new WindowInsets.Builder().setSystemWindowInsets(Insets.of(4, 10, 6, 20)).build());
			view.draw(canvas);
			assertEquals(4, drawn.getRectPaintHistoryCount());
			String bands = "";
			for (int i = 0; i < 4; i++) bands += drawn.getDrawnRect(i).rect.toShortString();
			// With insets 4, 10, 6, 20 on a 100x200 view, these are the full-width top (0–10) and
			// bottom (180–200) bands, then the left (0–4) and right (94–100) bands between them.
			assertEquals("[0.0,0.0][100.0,10.0][0.0,180.0][100.0,200.0][0.0,10.0][4.0,180.0][94.0,10.0][100.0,180.0]", bands);
		}
	}

	@Test
	public void textureLimitsComeFromAHardwareCanvasOnly() {
		MaxTextureSizeLinearLayout view = new MaxTextureSizeLinearLayout(app, null);
		// Setting -1 makes any write visible. A bitmap canvas is not hardware accelerated, so the
		// limits stay untouched.
		TextureLimits.maxWidth = TextureLimits.maxHeight = -1;
		view.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
		assertEquals(-1, TextureLimits.maxWidth);
		// The view reports willNotDraw, yet the explicit draw() calls still reach it.
		assertTrue(view.willNotDraw());
		RenderNode node = new RenderNode("limits");
		Canvas hardware = node.beginRecording(10, 10);
		view.draw(hardware);
		node.endRecording();
		assertTrue(hardware.isHardwareAccelerated());
		// Robolectric's RecordingCanvas reports 0 for both limits (no GPU).
		assertEquals(0, TextureLimits.maxWidth);
		assertEquals(0, TextureLimits.maxHeight);
	}

	@Test
	public void interstitialRunsThePendingActionOnceWhenTheAdEndsAndKeepsTheFirstPausedItem() {
		// One-element arrays let the anonymous subclass and the lambdas share values the test
		// changes.
		int[] state = {InterstitialState.Resumed};
		int[] runs = {0};
		boolean[] showAd = {true};
		InterstitialHelperBase ads = new InterstitialHelperBase() {
			protected int getState() { return state[0]; }
			protected boolean canShow(Activity parentActivity) { return showAd[0]; }
			protected boolean isReady() { return showAd[0]; }
			protected boolean showInterstitial(Activity parentActivity) { return showAd[0]; }
		};
		Activity page = Robolectric.buildActivity(Activity.class).setup().get();
		// While an ad is shown, show returns true and holds back the action.
		assertTrue(ads.show(page, () -> runs[0]++));
		assertEquals(0, runs[0]);
		state[0] = InterstitialState.Closing;
		// Closing followed by resuming runs the held action exactly once.
		ads.onCloseState();
		ads.onResumeState();
		assertEquals(1, runs[0]);
		// In the Fail state, show still returns true but runs the action at once.
		state[0] = InterstitialState.Fail;
		assertTrue(ads.show(page, () -> runs[0]++));
		assertEquals(2, runs[0]);
		showAd[0] = false;
		state[0] = InterstitialState.Resumed;
		// With no ad, show returns false and runs the action immediately.
		assertFalse(ads.show(page, () -> runs[0]++));
		assertEquals(3, runs[0]);

		InterstitialHelperBase.registerReceiver(page);
		InterstitialHelperBase.awaitingItem = true;
		// runs[0] is 3 here and rises once per broadcast, so the items are u3, u4 and u5. Playing
		// is ignored, and only the first Paused item (u4) is kept.
		for (String name : new String[] {"Playing", "Paused", "Paused"}) {
			page.sendBroadcast(new Intent("com.quarolio.Howes.broadcast.STATE_CHANGED").addCategory(Intent.CATEGORY_DEFAULT)
					.putExtra("com.quarolio.Howes.extra.STATE", name)
					.putExtra("com.quarolio.Howes.extra.CURRENT_ITEM", new AudioItem("u" + runs[0]++, name, "", "remote")));
		}
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("u4", InterstitialHelperBase.currentItem.uri);
		InterstitialHelperBase.unregisterReceiver(page);
	}
}
