package com.crystal.clear.sound;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * WebView that reports vertical drags to an enclosing nested-scrolling parent through
 * NestedScrollingChildHelper, so the parent can take part of each drag before and after the page
 * scrolls.
 */
public class NestedScrollWebView extends WebView implements NestedScrollingChild {
    public static final String TAG = NestedScrollWebView.class.getSimpleName();

    private int lastMotionY;
    private NestedScrollingChildHelper childHelper;
    private final int[] scrollConsumed;
    private final int[] scrollOffset;
    /**
     * Total vertical shift the parent has applied during the current gesture. Each incoming event
     * is offset by it so coordinates stay in the frame where the gesture began.
     */
    private int nestedOffsetY;

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.scrollConsumed = new int[2];
        this.scrollOffset = new int[2];
        this.initScrollingChild();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.scrollConsumed = new int[2];
        this.scrollOffset = new int[2];
        this.initScrollingChild();
    }

    private void initScrollingChild() {
        this.childHelper = new NestedScrollingChildHelper(this);
        // The helper must already exist here because setNestedScrollingEnabled delegates to it.
        this.setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return this.childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return this.childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return this.childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return this.childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        // Type 0 is the touch type, used consistently by start, stop and this query.
        return this.childHelper.hasNestedScrollingParent(0);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return this.childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int actionMasked = event.getActionMasked();
        // A new gesture starts, so the offset left from the previous gesture is dropped before it
        // is applied below.
        if (actionMasked == 0) {
            this.nestedOffsetY = 0;
        }

        boolean moved = false;
        // Read before offsetLocation, so lastMotionY and deltaY use the raw coordinate.
        int eventY = (int)event.getY();
        event.offsetLocation(0.0F, (float)this.nestedOffsetY);
        MotionEvent vtev = MotionEvent.obtain(event);
        switch(actionMasked) {
            case 0: // ACTION_DOWN
                this.lastMotionY = eventY;
                // 2 & 2 is 2, the vertical-axis flag.
                this.startNestedScroll(2 & 2);
                moved = super.onTouchEvent(event);
                break;
            case 1: // ACTION_UP
            // A second pointer going down or up ends the nested scroll, just like UP and CANCEL.
            case 5: // ACTION_POINTER_DOWN
            case 6: // ACTION_POINTER_UP
            case 3: // ACTION_CANCEL
                this.stopNestedScroll();
                moved = super.onTouchEvent(event);
                break;
            case 2: // ACTION_MOVE
                // Positive when the finger moves up. For example, last 500 and now 470 gives
                // deltaY 30.
                int deltaY = this.lastMotionY - eventY;
                if (this.dispatchNestedPreScroll(0, deltaY, this.scrollOffset, this.scrollConsumed)) {
                    deltaY -= this.scrollOffset[1];
                    vtev.offsetLocation(0.0F, (float)this.scrollConsumed[1]);
                    this.nestedOffsetY += this.scrollConsumed[1];
                }

                int oldY = this.getScrollY();
                this.lastMotionY = eventY - this.scrollConsumed[1];
                // Clamped so the page never scrolls above the top, and the excess becomes
                // unconsumed. For example, oldY 10 and deltaY -25 give newScrollY 0, dyConsumed
                // -10 and dyUnconsumed -15.
                int newScrollY = Math.max(0, oldY + deltaY);
                int dyConsumed = newScrollY - oldY;
                int dyUnconsumed = deltaY - dyConsumed;
                if (this.dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, this.scrollConsumed)) {
                    this.lastMotionY -= this.scrollConsumed[1];
                    vtev.offsetLocation(0.0F, (float)this.scrollConsumed[1]);
                    this.nestedOffsetY += this.scrollConsumed[1];
                }

                moved = super.onTouchEvent(vtev);
                vtev.recycle();
        }

        return moved;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        this.childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return this.childHelper.startNestedScroll(axes, 0);
    }

    @Override
    public void stopNestedScroll() {
        this.childHelper.stopNestedScroll(0);
    }
}
