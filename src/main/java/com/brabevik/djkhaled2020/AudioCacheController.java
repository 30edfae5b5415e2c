/*
 * Declares only StatusListener, which a cache calls with an entry's key and its new state.
 */
package com.brabevik.djkhaled2020;

/**
 * What keeps the audio cache, as its clients see it.
 */
public interface AudioCacheController {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState newState);
    }
}
