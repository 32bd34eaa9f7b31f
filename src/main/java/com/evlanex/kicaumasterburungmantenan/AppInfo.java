/*
 * Gives the app's display name: the label's string resource when a non-zero id is passed,
 * otherwise the label loaded through the package manager.
 */
package com.evlanex.kicaumasterburungmantenan;

import android.content.Context;

/** The app's name, as the manifest labels it. */
public class AppInfo {

    /** The string resource of the app's label, 0 when the label is not a resource. */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int resId) {
        if (resId != 0) {
            return context.getString(resId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
