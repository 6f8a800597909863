package com.mivorio.dev137436.app249763;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours the pages take from the toolbar theme (R.attr.toolbar_theme): its primary colour, the
 * colour for icons and text on it, and an accent between the two.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id the theme attribute points at, or 0 when the theme doesn't set it. */
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The primary colour of the context's theme overlaid with the style themeResId. */
    public static int getPrimaryColor(Context context, int themeResId) {
        TypedArray a = new ContextThemeWrapper(context, themeResId).obtainStyledAttributes(new int[] {R.attr.colorPrimary});
        int color = a.getColor(0, Color.DKGRAY);
        a.recycle();
        return color;
    }

    /** White on a dark colour, near-black on a light one. */
    public static int getIconColor(int color) {
        return ColorUtils.calculateLuminance(color) > 0.5 ? 0xde000000 : Color.WHITE;
    }

    /** iconColor toned a little towards the background colour. */
    public static int getAccentColor(int color, int iconColor) {
        return ColorUtils.blendARGB(iconColor, color, 0.25f);
    }
}
