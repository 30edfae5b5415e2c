/*
 * Answers two yes-or-no questions: whether external storage is mounted, and whether the device has
 * a connected network. Both are static and need no context from the caller.
 */
package com.brabevik.djkhaled2020;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

public final class StorageChecks {

    private StorageChecks() {
    }

    /** External storage is mounted and writable. */
    public static boolean isAvailable() {
        // MEDIA_MOUNTED is the state in which storage can be both read and written; a read-only
        // mount has a different state and gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** The device is connected to a network. */
    public static boolean isNetworkAvailable() {
        try {
            // No context is handed in: the process's application serves.
            Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            NetworkInfo network = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            return network != null && network.isConnected();
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }
}
