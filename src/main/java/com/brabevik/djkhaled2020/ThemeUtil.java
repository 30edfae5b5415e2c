/*
 * Small helpers that read values from a context's theme: a colour attribute, a resource id, and
 * the pair of icon and active-control colours that widgets draw with. getActiveColor builds on
 * resolveColor and guarantees a colour different from the icon colour it is given.
 */
package com.brabevik.djkhaled2020;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and themes from the current theme.
 */
public final class ThemeUtil {

    private ThemeUtil() {
    }

    public static int resolveColor(Context context, int attr) {
        // A TypedArray must be recycled after use, which the finally block does even if getColor
        // throws.
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            // An attribute that the theme leaves unset, or that holds no colour, gives opaque
            // black.
            return a.getColor(0, Color.BLACK);
        } finally {
            a.recycle();
        }
    }

    /** The resource id that the attribute names, or 0 when the theme leaves it unset. */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true resolves attribute references through to the final value before reading its
        // resource id.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context wrapTheme(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The primary text colour of the theme, which icons on that theme are drawn in. */
    public static int getIconColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The colour of a control that is switched on: the theme's activated colour, or its accent
     * when that equals the icon colour. It never equals the icon colour.
     */
    public static int getActiveColor(Context context, int iconColor) {
        int color = resolveColor(context, R.attr.colorControlActivated);
        if (color == iconColor) {
            color = resolveColor(context, R.attr.colorAccent);
        }
        if (color == iconColor) {
            // XOR with 0x00FFFFFF inverts red, green and blue and keeps alpha, so 0xFF000000
            // becomes 0xFFFFFFFF; the result always differs from the icon colour.
            color = iconColor ^ 0x00FFFFFF;
        }
        return color;
    }
}
