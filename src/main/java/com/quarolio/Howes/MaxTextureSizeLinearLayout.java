/*
 * Records the canvas's maximum bitmap width and height in TextureLimits on the first draw, then
 * stops drawing itself. Both constructors enable drawing because LinearLayout, like other
 * ViewGroups, skips onDraw by default.
 */
package com.quarolio.Howes;

import android.content.Context;
import android.util.AttributeSet;

public class MaxTextureSizeLinearLayout extends android.widget.LinearLayout {

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}
	
	@Override
	public void onDraw(android.graphics.Canvas canvas) {
		super.onDraw(canvas);
		// isHardwareAccelerated needs API 14. On a software canvas the TextureLimits values stay
		// unchanged.
		if (android.os.Build.VERSION.SDK_INT >= 14 && canvas.isHardwareAccelerated()) {
			TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
			TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
		}
		// After this, onDraw is no longer called, so the limits are sampled only once.
		this.setWillNotDraw(true);
	}

}
