/*
 * Runs on the IntentService worker thread. It reads the track, asset folder and sound type from
 * the intent, and picks the public folder for that type. It copies the track's bytes there and
 * records the file in the media store with flags for that type, then makes it the system default
 * for the type. On Android Q and later the media store row is inserted first and the bytes are
 * streamed into it; before Q the file is written directly and then registered by its path. Either
 * way one local broadcast reports the outcome: RINGTONE_SET with the new URI, or ERROR with the
 * exception's message.
 */
package com.brabevik.djkhaled2020;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the folder where the system keeps that kind of sound, registers it in the
 * media store and makes it the default ringtone, notification sound or alarm sound.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Every extra, action and reply name is this prefix plus a suffix, so senders and receivers
     * must use the same full strings.
     */
    private static final String PREFIX = "com.brabevik.djkhaled2020.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing item makes the first use of item.location throw a NullPointerException, which
        // the catch below turns into an ERROR broadcast.
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // When the intent carries no type, the track becomes the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // The reply starts as the error action and is replaced only after the default is set, so
        // any exception thrown before that point sends ERROR.
        Intent reply = new Intent(PREFIX + "ERROR");
        try {
            // Only the alarm and notification types get their own folders; every other value,
            // including an unknown one, falls to the ringtones folder.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            String fileName = item.location.substring(item.location.lastIndexOf('/') + 1).replaceAll("[?#].*$", "");
            ContentValues values = new ContentValues();
            // A track with no title is listed under its file name.
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : fileName);
            // The MIME type is always audio/mpeg, whatever the file's real format.
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            // Exactly one of the three role flags is true, matching the chosen type; for an
            // unknown type all three are false.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store places the file in the folder and takes its bytes.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("The media store did not take " + fileName);
                }
                try (InputStream in = open(item, folder); OutputStream out = getContentResolver().openOutputStream(uri)) {
                    copy(in, out);
                } catch (IOException | RuntimeException e) {
                    // Removes the media store row that was just inserted, so a failed copy leaves
                    // no empty entry behind; the exception is then rethrown to the outer handler,
                    // which reports it.
                    getContentResolver().delete(uri, null, null);
                    throw e;
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The result of mkdirs is ignored; if the folder cannot be made, opening the
                // output file throws and the error is reported.
                dir.mkdirs();
                File file = new File(dir, fileName);
                try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file)) {
                    copy(in, out);
                }
                // Before Q the media store locates the file through its absolute path in the DATA
                // column.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // getContentUriForPath chooses the internal or external audio table from the
                // file's path.
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                if (uri == null) {
                    throw new IOException("The media store did not take " + file);
                }
            }
            // The default is switched only after the file and its row exist, so a failure leaves
            // the previous default unchanged.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            reply = new Intent(PREFIX + "RINGTONE_SET");
            reply.putExtra(PREFIX + "RINGTONE_URI", uri.toString());
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // String.valueOf turns a null message into the text "null", so the extra is never
            // null.
            reply.putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        // A category on a broadcast only matches receivers whose filters list that same category,
        // so listeners must register with CATEGORY_DEFAULT.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * Copies in 8 KB chunks until read reports the end of the stream; neither stream is closed
     * here, because the callers' try-with-resources close both.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }

    /** The track's bytes: its downloaded copy, the bundled file or the file on its server. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // A bundled track is read from the app's assets, below the folder when one is given and at
        // the top level otherwise.
        if (item.isAsset()) {
            return getAssets().open(folder == null || folder.isEmpty() ? item.location : folder + "/" + item.location);
        }
        // The downloaded copy is used only when that cache map is registered, lists the track as
        // cached and the file still exists; otherwise the track is fetched again from its URL.
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        if (cache != null && cache.isCached(item.location) && new File(cache.getPath(item.location)).exists()) {
            return new FileInputStream(cache.getPath(item.location));
        }
        return new URL(item.location).openStream();
    }
}
