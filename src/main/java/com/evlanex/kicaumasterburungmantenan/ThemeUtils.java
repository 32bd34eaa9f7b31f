/*
 * Each lookup resolves one attribute through obtainStyledAttributes on the given context's theme,
 * reads index 0 and recycles the TypedArray before returning. To read a different theme, wrap the
 * context with getThemedContext first and pass the result.
 */
package com.evlanex.kicaumasterburungmantenan;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/** Reads attributes of a context's theme. */
public class ThemeUtils {

    public static int getAttrColor(Context context, int attr) {
        // An unset attribute gives 0, which is fully transparent black.
        return getColor(context, attr, 0);
    }

    /** The resource an attribute points at, 0 when unset. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int resId = a.getResourceId(0, 0);
        // The read must come before recycle, because the array cannot be used once it is returned
        // to the framework.
        a.recycle();
        return resId;
    }

    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** Colour of active controls: the theme's primary text colour. */
    public static int getPrimaryTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, 0);
    }

    /** Colour of inactive controls: the theme's secondary text colour, else fallback. */
    public static int getSecondaryTextColor(Context context, int fallback) {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        // When the attribute points at a colour state list, such as a text colour,
        // TypedArray.getColor returns that list's default colour.
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }
}
