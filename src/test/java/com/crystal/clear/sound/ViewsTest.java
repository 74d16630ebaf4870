/*
 * Robolectric tests for three custom views. image() builds an AspectRatioImageView from attributes
 * and a drawable of a given intrinsic size, and measure() applies AT_MOST limits to get the chosen
 * size. The scrim test draws both ScrimInsets layouts into a bitmap and samples pixels in and
 * between the insets. The nested scroll test feeds a drag to the page and records what it reports
 * to its parent.
 */
package com.crystal.clear.sound;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /**
     * The same ratio goes to both X and Y. The bounding view id only matters when an ancestor with
     * that id exists, as in the capped case.
     */
    private AspectRatioImageView image(String adjust, String ratio, int width, int height) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.arAdjust, adjust)
                .addAttribute(R.attr.arBoundingView, "@+id/podcast_pref_content")
                .addAttribute(R.attr.arRatioX, ratio)
                .addAttribute(R.attr.arRatioY, ratio)
                .build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(width);
        drawable.setIntrinsicHeight(height);
        view.setImageDrawable(drawable);
        return view;
    }

    private static int[] measure(View view, int width, int height) {
        // AT_MOST lets the view pick any size up to these limits, so the asserted sizes come from
        // its own rules.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void aspectRatioImageViewSizesFromItsDrawable() {
        // A 200x100 drawable with both sides adjustable grows to the full 300 width, and the
        // height follows the drawable's 2:1 shape, 300 / 2 = 150.
        assertEquals(300, measure(image("width|height", "1", 200, 100), 300, 300)[0]);
        assertEquals(150, measure(image("width|height", "1", 200, 100), 300, 300)[1]);
        // With only width adjustable, the width fills 300 and the height is 300 * 50 / 100 = 150,
        // well under the 1000 limit.
        assertEquals(150, measure(image("width", "1", 100, 50), 300, 1000)[1]);
        // With only height adjustable, the height fills 200 and the width becomes 200 * 2 = 400,
        // under the 1000 limit.
        assertEquals(400, measure(image("height", "1", 200, 100), 1000, 200)[0]);

        // Inside the reference ancestor, half of its 400 width caps the box.
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.podcast_pref_content);
        AspectRatioImageView capped = image("width|height", "0.5", 200, 100);
        ancestor.addView(capped, new FrameLayout.LayoutParams(-2, -2));
        // The ancestor is never measured or laid out, so its 400 width reaches the view only
        // through these layout params.
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        int[] size = measure(capped, 300, 300);
        // 0.5 * 400 = 200 is tighter than the 300 limit. The height keeps the 2:1 shape, 200 / 2 =
        // 100.
        assertEquals(200, size[0]);
        assertEquals(100, size[1]);
    }

    @Test
    public void scrimInsetsLayoutsPaintTheirDrawableOverTheInsets() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#FFFF0000").build();
        ScrimInsetsFrameLayout frame = new ScrimInsetsFrameLayout(activity, attrs);
        ScrimInsetsLinearLayout linear = new ScrimInsetsLinearLayout(activity, attrs);
        // Top inset 10 and bottom inset 20, which the red foreground should cover.
        frame.fitSystemWindows(new Rect(0, 10, 0, 20));
        linear.fitSystemWindows(new Rect(0, 10, 0, 20));
        for (View view : new View[] {frame, linear}) {
            view.setBackground(new ColorDrawable(Color.WHITE));
            view.layout(0, 0, 100, 100);
            Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            // Row 5 lies in the top 10 rows, row 50 shows the white background between the insets,
            // and row 90 lies in the bottom rows 80 to 99.
            assertEquals(Color.RED, bitmap.getPixel(50, 5));
            assertEquals(Color.WHITE, bitmap.getPixel(50, 50));
            assertEquals(Color.RED, bitmap.getPixel(50, 90));
        }
    }

    @Test
    public void nestedScrollWebViewTellsItsParentWhatThePageConsumed() {
        List<Integer> told = new ArrayList<>();
        // A parent that takes half of each upward step before the page scrolls.
        FrameLayout parent = new FrameLayout(activity) {
            @Override
            public boolean onStartNestedScroll(View child, View target, int axes) {
                return true;
            }

            @Override
            public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
                // Only positive dy (finger moving up) is halved; a negative dy passes through with
                // nothing taken.
                consumed[1] = Math.max(0, dy / 2);
            }

            @Override
            public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
                told.add(dyConsumed);
                told.add(dyUnconsumed);
            }
        };
        NestedScrollWebView page = new NestedScrollWebView(activity, null);
        parent.addView(page);
        activity.setContentView(parent);
        // The page starts 20 pixels down before the drag.
        page.scrollTo(0, 20);
        long now = SystemClock.uptimeMillis();
        // Each pair is an action and a y, with x fixed at 10. The finger moves from 100 to 70 (dy
        // 30), then back to 100 (dy -30).
        int[][] drag = {{MotionEvent.ACTION_DOWN, 100}, {MotionEvent.ACTION_MOVE, 70}, {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_UP, 100}};
        for (int[] step : drag) {
            page.onTouchEvent(MotionEvent.obtain(now, now, step[0], 10, step[1], 0));
        }
        // On the first move the parent takes 15 of 30, and the page reports 15 consumed and 0
        // left. On the second move the parent takes nothing, and the page reports -20 consumed and
        // -10 unconsumed.
        assertEquals(Arrays.asList(15, 0, -20, -10), told);
    }
}
