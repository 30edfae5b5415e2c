/*
 * Both static methods have empty bodies, so loadContentAd leaves adLayout untouched and onRestart
 * does nothing.
 */
package com.brabevik.djkhaled2020;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: this build has no ad SDK, so no ad is loaded and the ad layout
 * stays empty.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    public static void onRestart() {
    }
}
