package com.quarolio.Howes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.RenderNode;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.bumptech.glide.GlideBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;

/** The library parts, each used once; run: mvn -B -q test -Dtest=LibraryExample */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {
	@Test
	public void run() throws Exception {
		Activity page = Robolectric.buildActivity(Activity.class).setup().get();

		// Store link: only a web browser is installed, so the market:// link falls back to the web.
		shadowOf(page.getApplication()).checkActivities(true);
		ComponentName browser = new ComponentName("web.browser", "View");
		IntentFilter http = new IntentFilter(Intent.ACTION_VIEW);
		http.addCategory(Intent.CATEGORY_DEFAULT);
		http.addDataScheme("http");
		shadowOf(page.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(page.getPackageManager()).addIntentFilterForActivity(browser, http);
		new Market134641().runIntent(page);
		for (Intent i; (i = shadowOf(page).getNextStartedActivity()) != null; )
			System.out.println("Market134641 started " + i.getAction() + " " + i.getDataString());

		// Nested scroll: a drag down at the page's top is handed to the ScrollView around it.
		ScrollView scroll = new ScrollView(page);
		NestedScrollWebView web = new NestedScrollWebView(page);
		LinearLayout column = new LinearLayout(page);
		column.setMinimumHeight(1000);
		column.addView(web);
		scroll.addView(column);
		page.setContentView(scroll);
		scroll.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		scroll.layout(0, 0, 100, 100);
		scroll.scrollTo(0, 60);
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		for (int a = 0; a < 3; a++) web.onTouchEvent(MotionEvent.obtain(0, 0, actions[a], 5, a == 0 ? 10 : 50, 0));
		System.out.println("NestedScrollWebView at its top, dragged 40 px down: the ScrollView moved from 60 to " + scroll.getScrollY());

		// Scrim: the insets given to the layout are painted with its insetForeground.
		ScrimInsetsLinearLayout scrim = new ScrimInsetsLinearLayout(page,
				Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#80000000").build());
		scrim.layout(0, 0, 100, 200);
		scrim.dispatchApplyWindowInsets(new WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, 24, 0, 48)).build());
		Canvas canvas = new Canvas(Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888));
		scrim.draw(canvas);
		ShadowCanvas drawn = Shadow.extract(canvas);
		for (int r = 0; r < drawn.getRectPaintHistoryCount(); r++)
			System.out.println("ScrimInsetsLinearLayout painted " + drawn.getDrawnRect(r).rect.toShortString());

		// Texture limits: read on the first draw on a hardware canvas (Robolectric's has no GPU: 0).
		MaxTextureSizeLinearLayout limits = new MaxTextureSizeLinearLayout(page, null);
		RenderNode node = new RenderNode("limits");
		Canvas hardware = node.beginRecording(100, 100);
		limits.draw(hardware);
		node.endRecording();
		System.out.println("MaxTextureSizeLinearLayout on a hardware canvas (" + hardware.isHardwareAccelerated()
				+ "): TextureLimits " + TextureLimits.maxWidth + " x " + TextureLimits.maxHeight);

		// Glide module: the builder's decode format.
		GlideBuilder builder = new GlideBuilder();
		new GlideConfiguration().a(builder);
		System.out.println("GlideConfiguration set the decode format " + builder.g);

		// Interstitial base: with no ad to show, the pending action runs at once, and only once.
		int[] runs = {0};
		InterstitialHelperBase noAd = new InterstitialHelperBase() {
			protected int getState() { return InterstitialState.Closed; }
			protected boolean canShow(Activity parentActivity) { return false; }
			protected boolean isReady() { return false; }
			protected boolean showInterstitial(Activity parentActivity) { return false; }
		};
		boolean shown = noAd.show(page, () -> runs[0]++);
		System.out.println("InterstitialHelperBase.show gave " + shown + ", the pending action ran " + runs[0] + " time(s)");
		// Its receiver keeps the item of the first Paused broadcast after awaitingItem is set.
		InterstitialHelperBase.registerReceiver(page);
		InterstitialHelperBase.awaitingItem = true;
		for (String title : new String[] {"First Light", "Winter Work"}) {
			page.sendBroadcast(new Intent("com.quarolio.Howes.broadcast.STATE_CHANGED").addCategory(Intent.CATEGORY_DEFAULT)
					.putExtra("com.quarolio.Howes.extra.STATE", "Paused")
					.putExtra("com.quarolio.Howes.extra.CURRENT_ITEM", new AudioItem("https://example.com/" + title, title, "", "remote")));
		}
		shadowOf(android.os.Looper.getMainLooper()).idle();
		System.out.println("InterstitialHelperBase kept the paused item " + InterstitialHelperBase.currentItem.title);
	}
}
