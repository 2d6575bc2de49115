package com.jalvevel.newalbum;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and styles from themes: the player controls take their tints from the theme that
 * the app theme's toolbar_theme names.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The colour the context's theme gives attr, or 0 when it has none. */
    public static int getThemeColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        // 0 is also transparent black, so a theme colour of 0 looks the same as no colour.
        int color = a.getColor(0, 0);
        // Every obtained TypedArray must be recycled, and it is not read after this.
        a.recycle();
        return color;
    }

    /** The resource id the context's theme gives attr (such as a style), or 0 when it has none. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // true follows references, so an attr that points to a style gives that style's id.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** A theme made of the style resId alone. */
    public static Resources.Theme getThemeFromResId(Context context, int resId) {
        Resources.Theme theme = context.getResources().newTheme();
        // force true lets the style's values replace any that are already set.
        theme.applyStyle(resId, true);
        return theme;
    }

    /** The theme's primary text colour: what shows on the toolbar, white when unset. */
    public static int getColorFromTheme(Resources.Theme theme) {
        TypedArray a = theme.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        int color = a.getColor(0, 0xffffffff);
        a.recycle();
        return color;
    }

    /**
     * The colour of a control that is off: the active colour faded by the theme's disabledAlpha
     * (0.5 when unset).
     */
    public static int getInactiveColor(Resources.Theme theme, int activeColor) {
        TypedArray a = theme.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        // Only the alpha byte is scaled, and >>> keeps it in 0..255. For example, 0xffffffff at
        // 0.5 gives round(127.5) = 128, so 0x80ffffff.
        int faded = Math.round((activeColor >>> 24) * alpha);
        // The RGB bits pass through unchanged.
        return (faded << 24) | (activeColor & 0x00ffffff);
    }
}
