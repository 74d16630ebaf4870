package com.crystal.clear.sound;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

import java.util.Random;

/**
 * The named colours of the color_values and color_names arrays: a default colour for a screen,
 * and the name share texts use for a colour.
 */
final class ColorNames {
    private ColorNames() {
    }

    /**
     * A random one of the named colours, all bright, so never -1 (the "unset" marker).
     */
    static int getDefault(Context context) {
        TypedArray colors = context.getResources().obtainTypedArray(R.array.color_values);
        int color = colors.getColor(new Random().nextInt(colors.length()), Color.RED);
        colors.recycle();
        return color;
    }

    /**
     * The name of the named colour nearest to the given one.
     */
    static String getName(Context context, int color) {
        TypedArray colors = context.getResources().obtainTypedArray(R.array.color_values);
        int nearest = 0;
        int nearestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < colors.length(); i++) {
            int named = colors.getColor(i, 0);
            int r = Color.red(named) - Color.red(color);
            int g = Color.green(named) - Color.green(color);
            int b = Color.blue(named) - Color.blue(color);
            int distance = r * r + g * g + b * b;
            if (distance < nearestDistance) {
                nearest = i;
                nearestDistance = distance;
            }
        }
        colors.recycle();
        return context.getResources().getStringArray(R.array.color_names)[nearest];
    }
}
