/*
 * A LinearLayout version of the scrim-inset layout: it saves the insets from fitSystemWindows and,
 * after its children draw, paints the insetForeground drawable over each of the four inset strips.
 * It reads the same ScrimInsetsFrameLayout styleable attributes, so both layouts are configured
 * the same way. Painting happens only once insets are known and a drawable is set. The drawable's
 * callback is tied to this view while it is attached.
 */
package com.crystal.clear.sound;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
    private Drawable scrimDrawable;

    /**
     * One Rect is reused for all four strips on every frame.
     */
    private Rect scrimBounds = new Rect();
    private Rect insets;

    private InsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        // The two-argument constructor passes 0 as the default style attribute.
        super(context, attrs);
        this.initAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initAttributes(context, attrs, defStyleAttr);
    }

    private void initAttributes(Context context, AttributeSet attributeSet, int defStyle) {
        // Uses the FrameLayout's styleable, so the same insetForeground attribute works on both
        // layouts.
        TypedArray arr = context.obtainStyledAttributes(attributeSet, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if(arr != null) {
            this.scrimDrawable = arr.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
            arr.recycle();
            // Drawing starts disabled and is enabled in fitSystemWindows only when a drawable
            // exists.
            this.setWillNotDraw(true);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = this.getWidth();
        int height = this.getHeight();
        if(this.insets != null && this.scrimDrawable != null) {
            int sc = canvas.save();
            // The canvas is shifted by the scroll position so the strips stay at the visible
            // edges.
            canvas.translate(this.getScrollX(), this.getScrollY());
            this.scrimBounds.set(0, 0, width, this.insets.top);
            this.scrimDrawable.setBounds(this.scrimBounds);
            this.scrimDrawable.draw(canvas);
            this.scrimBounds.set(0, height - this.insets.bottom, width, height);
            this.scrimDrawable.setBounds(this.scrimBounds);
            this.scrimDrawable.draw(canvas);
            // The left strip runs from the bottom of the top strip to the top of the bottom strip;
            // with top 63 and bottom 126 on a 1920-high view, that is y 63 to 1794.
            this.scrimBounds.set(0, this.insets.top, this.insets.left, height - this.insets.bottom);
            this.scrimDrawable.setBounds(this.scrimBounds);
            this.scrimDrawable.draw(canvas);
            this.scrimBounds.set(width - this.insets.right, this.insets.top, width, height - this.insets.bottom);
            this.scrimDrawable.setBounds(this.scrimBounds);
            this.scrimDrawable.draw(canvas);
            canvas.restoreToCount(sc);
        }

    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Each call replaces the saved insets and schedules a redraw on the next animation frame.
        this.insets = new Rect(insets);
        this.setWillNotDraw(this.scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true consumes the insets without applying padding, since super is not called.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(this.scrimDrawable != null) {
            // With this view as callback, an animated or state-changing drawable triggers a redraw
            // here.
            this.scrimDrawable.setCallback(this);
        }

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(this.scrimDrawable != null) {
            this.scrimDrawable.setCallback(null);
        }

    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public interface InsetsCallback {
    }
}
