/*
 * Reads the stored player type name, which is STREAM when none is stored.
 */
package com.brabevik.djkhaled2020;

import android.content.Context;

public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("com.brabevik.djkhaled2020.PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        // A stored name that matches no constant throws IllegalArgumentException.
        return PlayerType.valueOf(name);
    }
}
