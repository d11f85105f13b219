/*
 * Wraps theme and style lookups for colours and resource ids, falling back to black or 0 when an
 * attribute does not resolve. obtainStyle returns the primary and secondary text colours at
 * indexes 0 and 1. Each getter recycles the array, so one obtained array serves exactly one getter
 * call.
 */
package com.syvazo.mestrino;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

final class ThemeUtils {
    private static final int[] TEXT_COLORS = { android.R.attr.textColorPrimary, android.R.attr.textColorSecondary };

    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references down to the final value, so data holds the colour
        // itself.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : Color.BLACK;
    }

    /** The resource an attribute of the theme points at, or 0. */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing false stops at the reference, so data holds the resource id.
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    /** The primary and secondary text colours of a style. */
    static TypedArray obtainStyle(Context context, int styleResId) {
        return context.obtainStyledAttributes(styleResId, TEXT_COLORS);
    }

    static int getTextColor(TypedArray style) {
        int color = style.getColor(0, Color.BLACK);
        // Recycled right after the read, so the array must not be passed to another getter
        // afterwards.
        style.recycle();
        return color;
    }

    static int getSecondaryColor(TypedArray style, int defaultColor) {
        int color = style.getColor(1, defaultColor);
        style.recycle();
        return color;
    }
}
