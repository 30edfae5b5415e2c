/*
 * Handles only the SET_DOWNLOADED action. It records a finished download in a named cache: it uses
 * the map registered in AudioCacheService, or else one read from the cache file, marks the key as
 * downloaded at the given path, and writes the whole map back to the file. It runs in the
 * foreground with the saver's notification and replies with a local broadcast that repeats all the
 * request's extras.
 */
package com.brabevik.djkhaled2020;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Records a finished download in the cache file it was started for, when that cache is no longer
 * the current one, and answers SAVED (with the download's extras) or ERROR.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.brabevik.djkhaled2020.AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.savingNotification(this));
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored and sends no reply.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.brabevik.djkhaled2020.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.brabevik.djkhaled2020.extra.KEY");
        String path = intent.getStringExtra("com.brabevik.djkhaled2020.extra.PATH");
        String reply = "ERROR";
        try {
            // The map in memory when that cache is still registered, else the one in its file.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                // The new map has no listeners, so the status change below notifies no one.
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                File file = getFileStreamPath(filename);
                // A missing file starts an empty map, and the file is then created holding only
                // this entry.
                if (file.exists()) {
                    try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
                        map.read(in);
                    }
                }
            }
            // setPath stores only the file's name. The flag and the DOWNLOADED state together make
            // isCached and isDownloaded true for this key.
            map.setPath(key, path);
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // The whole map is written back, replacing the file's contents.
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
                map.write(out);
            }
            reply = "SAVED";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent replyIntent = new Intent("com.brabevik.djkhaled2020.AudioCacheUpdater.broadcast." + reply);
        replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // All extras of the request are copied, so the receiver gets the file name, key and path
        // it sent.
        replyIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(replyIntent);
    }
}
