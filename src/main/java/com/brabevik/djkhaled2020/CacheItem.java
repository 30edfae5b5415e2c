/*
 * Holds one audio cache entry's file name, state, download progress and playback position as
 * public fields that callers read and set directly.
 */
package com.brabevik.djkhaled2020;

/**
 * One entry of the audio cache: the file a track was downloaded to and what happens to it.
 */
public class CacheItem {

    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    /** The file is in the cache. */
    public boolean cached;
    /** The file's name within the cache directory, "" when none was allocated. */
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    public int progress;
    public int playbackPosition;

    /**
     * Returns a new entry on each call: not cached, no file name, state NONE, and zero progress
     * and position.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
