/*
 * Runs on a worker thread. It takes the FILENAME extra, reads that file from the app's files
 * folder into a new map with the default cache size, and registers the map under the same name. It
 * then sends a local broadcast whose action ends in the outcome, carrying back the file name and
 * the MERGE_AND_DELETE flag.
 */
package com.brabevik.djkhaled2020;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads a cache file of the app's files folder into a map, registers it with AudioCacheService
 * under the file's name and answers LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "com.brabevik.djkhaled2020.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.brabevik.djkhaled2020.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // ERROR is the default, so it covers a missing or empty file name as well as any read
        // failure.
        String reply = "ERROR";
        File file = filename != null && filename.length() > 0 ? getFileStreamPath(filename) : null;
        // A file name that resolves to no existing file gets its own reply rather than ERROR.
        if (file != null && !file.exists()) {
            reply = "FILE_NOT_FOUND";
        } else if (file != null) {
            // The map has no delete listener. If the file holds more entries than the default
            // size, reading pushes out the oldest ones and deletes their files without reporting
            // it.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
                map.read(in);
                // Registration happens only after the whole file has been read; a map that failed
                // part way is dropped.
                AudioCacheService.registerCache(filename, map);
                reply = "LOADED";
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        Intent replyIntent = new Intent("com.brabevik.djkhaled2020.AudioCacheLoader.broadcast." + reply);
        replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        replyIntent.putExtra(EXTRA_FILENAME, filename);
        // The flag is echoed unchanged and the loader neither merges nor deletes anything itself;
        // what the flag means is left to the receiver of the reply.
        replyIntent.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(replyIntent);
    }
}
