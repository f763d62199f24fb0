/*
 * Reads single theme attributes through obtainStyledAttributes and recycles each TypedArray in a
 * finally block, after the return value is computed. The colour lookups share getColor with a
 * fallback chosen by the caller. getInactiveColor scales only the alpha channel of an active
 * colour by the theme's disabledAlpha. getThemedContext layers a style over a context, and the
 * result is what getForegroundColor and getInactiveColor read from.
 */
package com.mivorio.dev672015.app766604;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Looks up colours and styles in a screen's theme.
 */
public class ThemeUtils {

    // White at 87% opacity, the screens' colour before theming
    private static final int DEFAULT_COLOR = 0xDFFFFFFF;

    /**
     * Returns defaultColor when the theme lacks the attribute. When the attribute refers to a
     * colour state list, TypedArray gives that list's default colour.
     */
    private static int getColor(Context context, int attr, int defaultColor) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, defaultColor);
        } finally {
            a.recycle();
        }
    }

    /**
     * The resource id the theme attribute refers to, such as a style; 0 when the theme has none.
     */
    public static int getResourceAttr(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * The colour the theme attribute holds; 0 when the theme has none.
     */
    public static int getColorAttr(Context context, int attr) {
        // A missing attribute gives 0, which is fully transparent.
        return getColor(context, attr, 0);
    }

    /**
     * The context themed with the given style on top of the context's own theme.
     */
    public static Context getThemedContext(Context context, int styleId) {
        return new ContextThemeWrapper(context, styleId);
    }

    /**
     * The primary text colour of a themed context: the colour of active controls.
     */
    public static int getForegroundColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, DEFAULT_COLOR);
    }

    /**
     * The active colour dimmed by the themed context's disabled alpha: the colour of controls that
     * are off.
     */
    public static int getInactiveColor(Context themed, int activeColor) {
        TypedArray a = themed.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        float alpha;
        try {
            // Without a disabledAlpha in the theme, half opacity is used.
            alpha = a.getFloat(0, 0.5f);
        } finally {
            a.recycle();
        }
        // Only alpha changes. Example: 0xDFFFFFFF has alpha 223; with disabledAlpha 0.5 the new
        // alpha is round(111.5) = 112 (0x70), giving 0x70FFFFFF.
        return Color.argb(Math.round(Color.alpha(activeColor) * alpha),
                Color.red(activeColor), Color.green(activeColor), Color.blue(activeColor));
    }
}
