/*
 * Makes a WebView act as a nested-scrolling child, so a scrolling parent can take part of each
 * vertical drag before and after the page scrolls. onTouchEvent drives the whole exchange: DOWN
 * starts a vertical nested scroll, MOVE sends a pre-scroll and then a scroll dispatch, and UP,
 * CANCEL or a pointer change stops it. Every NestedScrollingChild method hands off to a
 * NestedScrollingChildHelper, so both constructors create the helper before anything can call
 * those methods. The touch state shared between events is lastMotionY, nestedOffsetY and the two
 * reused result arrays.
 */
package com.crystal.clear.sound;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {
    public static final String TAG = NestedScrollWebView.class.getSimpleName();

    /**
     * Y of the previous event in view coordinates, corrected by how far the parent moved this
     * view, so the next delta measures finger travel and not view travel.
     */
    private int lastMotionY;
    private NestedScrollingChildHelper childHelper;
    /**
     * Reused output array; after a pre-scroll dispatch, index 1 holds how much of the vertical
     * delta the parent consumed.
     */
    private final int[] scrollConsumed;
    /**
     * Reused output array; index 1 holds how far the parent shifted this view vertically in its
     * window during the last dispatch.
     */
    private final int[] scrollOffset;
    /**
     * Total vertical distance the parent has moved this view during the current gesture; it is
     * added to every incoming event so the WebView sees coordinates that stay steady while the
     * view itself moves.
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

    /**
     * The helper is created first because setNestedScrollingEnabled and every other
     * NestedScrollingChild method go through it.
     */
    private void initScrollingChild() {
        this.childHelper = new NestedScrollingChildHelper(this);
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
        // The touch type is used consistently by start, stop and this query.
        return this.childHelper.hasNestedScrollingParent(ViewCompat.TYPE_TOUCH);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return this.childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int actionMasked = event.getActionMasked();
        // A new gesture starts with no offset, so a shift left over from the previous gesture is
        // not applied again.
        if (actionMasked == MotionEvent.ACTION_DOWN) {
            this.nestedOffsetY = 0;
        }

        boolean handled = false;
        // The raw y is read before the event is shifted, so deltas and lastMotionY stay in this
        // view's own coordinates.
        int eventY = (int)event.getY();
        event.offsetLocation(0.0F, this.nestedOffsetY);
        // The copy is what the WebView receives on MOVE, so the parent offsets added below change
        // only the copy; it is recycled after use.
        MotionEvent vtev = MotionEvent.obtain(event);
        switch(actionMasked) {
            case MotionEvent.ACTION_DOWN:
                this.lastMotionY = eventY;
                this.startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                handled = super.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_UP:
            // A second finger going down or up also ends the nested scroll.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                this.stopNestedScroll();
                handled = super.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_MOVE:
                // The delta is positive when the finger moves up and the content should scroll
                // down; for example, lastMotionY 500 and eventY 470 give deltaY 30.
                int deltaY = this.lastMotionY - eventY;
                if (this.dispatchNestedPreScroll(0, deltaY, this.scrollConsumed, this.scrollOffset)) {
                    // The parent scrolls first and whatever it leaves is for this view: if the
                    // parent consumes 20 of 30, deltaY becomes 10.
                    deltaY -= this.scrollConsumed[1];
                    vtev.offsetLocation(0.0F, this.scrollOffset[1]);
                    this.nestedOffsetY += this.scrollOffset[1];
                }

                int oldY = this.getScrollY();
                // This uses whatever the last dispatch left in scrollOffset[1], so the view's
                // movement within the window does not show up as finger movement on the next
                // event.
                this.lastMotionY = eventY - this.scrollOffset[1];
                // The clamp stops only at the top. With oldY 5 and deltaY -20, newScrollY is 0,
                // dyConsumed is -5 and the remaining -15 is offered to the parent.
                int newScrollY = Math.max(0, oldY + deltaY);
                int dyConsumed = newScrollY - oldY;
                int dyUnconsumed = deltaY - dyConsumed;
                // The parent may use the unconsumed part and move this view, so lastMotionY, the
                // copy and the running offset all take its shift.
                if (this.dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, this.scrollOffset)) {
                    this.lastMotionY -= this.scrollOffset[1];
                    vtev.offsetLocation(0.0F, this.scrollOffset[1]);
                    this.nestedOffsetY += this.scrollOffset[1];
                }

                handled = super.onTouchEvent(vtev);
                vtev.recycle();
        }

        return handled;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        this.childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return this.childHelper.startNestedScroll(axes, ViewCompat.TYPE_TOUCH);
    }

    @Override
    public void stopNestedScroll() {
        this.childHelper.stopNestedScroll(ViewCompat.TYPE_TOUCH);
    }
}
