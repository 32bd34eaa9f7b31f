/*
 * Both entry points do nothing, so callers may call them at any time and in any order without
 * effect.
 */
package com.evlanex.kicaumasterburungmantenan;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not rebuilt: no ad is ever loaded, so the content ad
 * container stays empty and there is nothing to reset.
 */
public class AdLoader {

    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    public static void reset() {
    }
}
