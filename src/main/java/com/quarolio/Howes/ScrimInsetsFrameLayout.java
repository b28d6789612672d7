/*
 * Frame layout that paints a drawable, taken from the insetForeground attribute, over the
 * window-inset strips along its four edges. fitSystemWindows stores a copy of the insets and turns
 * drawing on when a drawable exists. draw then paints the children first and moves the drawable's
 * bounds over the top, bottom, left and right strips in turn. The drawable's callback is set only
 * while the view is attached to a window.
 */
package com.quarolio.Howes;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A layout that draws something in the insets passed to
 * {@link #fitSystemWindows(Rect)}. That is, if the insets have a nonzero
 * left, top, right, or bottom inset, this class will draw the specified
 * drawable on the corresponding edge of the view.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {
    private Drawable scrimDrawable;
    private Rect insets;
    private OnInsetsCallback insetsCallback;

    private Rect scrimRect = new Rect();

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        initScrim(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initScrim(context, attrs, defStyle);
    }

    private void initScrim(Context context, AttributeSet attrs, int defStyle) {
        // The defStyle argument is used as the default style attribute, with no default style
        // resource.
        TypedArray array = context.obtainStyledAttributes(attrs,
                R.styleable.ScrimInsetsFrameLayout,
                defStyle, 0);
        if (array != null) {
            this.scrimDrawable = array.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
            array.recycle();

            // Drawing stays off until insets arrive; fitSystemWindows turns it back on when there
            // is a drawable.
            this.setWillNotDraw(true);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int width = this.getWidth();
        int height = this.getHeight();

        if (this.insets != null && this.scrimDrawable != null) {
            int restoreCount = canvas.save();

            // Shifting by the scroll offset keeps the strips on the visible edges when the content
            // is scrolled.
            canvas.translate(this.getScrollX(), this.getScrollY());

            // Top
            this.scrimRect.set(0, 0, width, this.insets.top);
            this.scrimDrawable.setBounds(this.scrimRect);
            this.scrimDrawable.draw(canvas);

            // Bottom
            this.scrimRect.set(0, height - this.insets.bottom, width, height);
            this.scrimDrawable.setBounds(this.scrimRect);
            this.scrimDrawable.draw(canvas);

            // Left
            this.scrimRect.set(0, this.insets.top, this.insets.left, height - this.insets.bottom);
            this.scrimDrawable.setBounds(this.scrimRect);
            this.scrimDrawable.draw(canvas);

            // Right
            this.scrimRect.set(width - this.insets.right,
                    this.insets.top,
                    width,
                    height - this.insets.bottom);
            this.scrimDrawable.setBounds(this.scrimRect);
            this.scrimDrawable.draw(canvas);

            canvas.restoreToCount(restoreCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // A copy, so later changes to the passed rect do not move the strips.
        this.insets = new Rect(insets);
        // Returning true marks the insets as consumed, so they are not passed on to the children.
        this.setWillNotDraw(this.scrimDrawable == null);
        android.support.v4.view.z.c(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (this.scrimDrawable != null) {
            // The drawable can invalidate this view through the callback while attached; clearing
            // it on detach lets the drawable stop referring to the view.
            this.scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (this.scrimDrawable != null) {
            this.scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback onInsetsCallback) {
        this.insetsCallback = onInsetsCallback;
    }

    public interface OnInsetsCallback { }
}
