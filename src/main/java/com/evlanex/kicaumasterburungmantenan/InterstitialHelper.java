/*
 * Fills in every hook of InterstitialHelperBase with a fixed answer: load does nothing, and
 * isLoaded, isReady and tryShow always return false.
 */
package com.evlanex.kicaumasterburungmantenan;

import android.app.Activity;

/**
 * Stand-in for the ad network's interstitial, which is not rebuilt: no ad is ever loaded or
 * ready, tryShow answers false, so show() runs the action at once.
 */
public class InterstitialHelper extends InterstitialHelperBase {

    @Override
    protected void load() {
    }

    @Override
    protected boolean tryShow(Activity cur) {
        return false;
    }

    @Override
    protected int getState() {
        // Always reports RUN_AFTER_SHOW, code 1 of HelperState.
        return HelperState.RUN_AFTER_SHOW;
    }

    @Override
    protected boolean isLoaded() {
        return false;
    }

    @Override
    protected boolean isReady(Activity cur) {
        return false;
    }
}
