/*
 * Callback for a lookup of stream stats, which delivers either the stats or the exception that
 * ended the lookup.
 */
package com.brabevik.djkhaled2020;

public interface ShoutcastListener {
    void onStats(ShoutcastStats stats);

    void onError(Exception e);
}
