/*
 * Saves a registered cache map to its file. onHandleIntent looks up the map that AudioCacheService
 * registered under the FILENAME extra, writes it with map.write into the private file of that
 * name, and broadcasts SAVED or ERROR with the file name. The service stays in the foreground from
 * onCreate to onDestroy. savingNotification is shared with AudioCacheUpdater.
 */
package com.brabevik.djkhaled2020;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under a file name to that file of the app's
 * files folder and answers SAVED or ERROR. It runs in the foreground while it writes.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "com.brabevik.djkhaled2020.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The service enters the foreground once at creation and stays there while every queued
        // intent is handled.
        startForeground(R.id.audio_cache_saver_notification, savingNotification(this));
    }

    /** The notification of a service that writes a cache file, on the audio cache's channel. */
    static Notification savingNotification(Context context) {
        // The notification uses the "audio_cache" channel id, a sync icon and the saving text; it
        // has no action attached.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(context.getString(R.string.saving_audio_cache))
                .build();
    }

    @Override
    public void onDestroy() {
        // Passing true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Without a registered map the reply is ERROR and no file is opened or touched.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String reply = "ERROR";
        if (map != null) {
            // MODE_PRIVATE replaces any existing file of that name with the full current contents
            // of the map.
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
                map.write(out);
                reply = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent replyIntent = new Intent("com.brabevik.djkhaled2020.AudioCacheSaver.broadcast." + reply);
        replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        replyIntent.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(replyIntent);
    }
}
