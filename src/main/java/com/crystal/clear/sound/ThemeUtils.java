package com.crystal.clear.sound;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * Reads colours and styles from the current theme.
 */
final class ThemeUtils {
    private static final int DEFAULT_COLOR = 0xDFFFFFFF;

    private ThemeUtils() {
    }

    /**
     * The resource id an attribute of the context's theme points at, or 0 when it is not set.
     */
    static int getAttrResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int resourceId = a.getResourceId(0, 0);
        a.recycle();
        return resourceId;
    }

    static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, DEFAULT_COLOR);
        a.recycle();
        return color;
    }

    static Resources.Theme resolveTheme(Context context, int styleRes) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(styleRes, true);
        return theme;
    }

    /**
     * The theme's primary text colour, which stands out against its background.
     */
    static int getForegroundColor(Resources.Theme theme) {
        TypedArray a = theme.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        int color = a.getColor(0, DEFAULT_COLOR);
        a.recycle();
        return color;
    }

    /**
     * The colour dimmed by the theme's disabled alpha, for controls that are off.
     */
    static int getInactiveColor(Resources.Theme theme, int color) {
        TypedArray a = theme.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }
}
