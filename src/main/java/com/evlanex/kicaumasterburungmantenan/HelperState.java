/*
 * Integer timing codes, 0 to 3, returned by getState of InterstitialHelperBase subclasses such as
 * InterstitialHelper.
 */
package com.evlanex.kicaumasterburungmantenan;

/** When an InterstitialHelperBase runs its pending action, relative to the interstitial. */
public class HelperState {
    public static final int RUN_BEFORE_SHOW = 0;
    public static final int RUN_AFTER_SHOW = 1;
    public static final int RUN_ON_PAUSED = 2;
    public static final int RUN_ON_PAUSED_OR_ERROR = 3;
}
