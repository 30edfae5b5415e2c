package com.brabevik.djkhaled2020;

import android.content.Context;

/**
 * Names of the source that the screens play from.
 */
public final class Utils {

    private Utils() {
    }

    public static int getSourceNameRes(Context context) {
        return R.string.app_name;
    }

    public static String getSourceName(Context context, int sourceNameRes) {
        return sourceNameRes != -1 ? context.getString(sourceNameRes) : context.getString(getSourceNameRes(context));
    }
}
