/*
 * Runs download requests one at a time on the IntentService worker thread, streaming each URI into
 * its target path and broadcasting each stage locally with all of the request's extras attached.
 * Cancels are noted on the main thread in onStartCommand, in a concurrent set that the worker
 * checks before connecting and after each read. That way a cancel reaches a request still waiting
 * in the queue as well as one in progress. A failed or cancelled download deletes its partial
 * file.
 */
package com.brabevik.djkhaled2020;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a file into the audio cache, one at a time, and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR with the request's extras. A CANCEL intent for a URI stops its
 * download, queued or running, and deletes the partial file.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.brabevik.djkhaled2020.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.brabevik.djkhaled2020.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.brabevik.djkhaled2020.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.brabevik.djkhaled2020.extra.TO_PATH";

    /** URIs whose cancel arrived; read on the worker thread. */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is recorded here, before it is queued, so it takes effect while an earlier
        // request is still being handled.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUri != null) {
                cancelled.add(fromUri);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Download requests carry no action; a cancel intent, already recorded in onStartCommand,
        // is dropped when its turn comes.
        if (intent.getAction() != null) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        File target = new File(toPath);
        // Removing the URI consumes the cancel, so one cancel stops one request; it stays in the
        // set until a request for that URI arrives.
        if (cancelled.remove(fromUri)) {
            reply("CANCELLED", intent, null);
            return;
        }
        reply("DOWNLOADING", intent, null);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.brabevik.djkhaled2020.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.brabevik.djkhaled2020.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null) {
                // Only the media type counts: "audio/mpeg; charset=x" is checked as "audio/mpeg".
                String mimeType = contentType.split(";")[0].trim();
                if (unacceptable.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType);
                }
            }
            // getContentLength gives -1 when the length is unknown, and receivers get that -1 as
            // TOTAL_BYTES.
            long total = connection.getContentLength();
            long bytes = 0;
            long lastReport = 0;
            target.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    // Checked once per chunk of up to 8192 bytes; the exception jumps to the
                    // cancel handler after the streams have closed, so the delete there acts on a
                    // closed file.
                    if (cancelled.remove(fromUri)) {
                        throw new InterruptedException();
                    }
                    out.write(buffer, 0, n);
                    bytes += n;
                    // Progress goes out at most once every 500 ms: chunks at 0, 200 and 600 ms
                    // report at 0 and 600, and the first chunk always reports because lastReport
                    // starts at 0.
                    if (System.currentTimeMillis() - lastReport >= 500) {
                        lastReport = System.currentTimeMillis();
                        Intent progress = new Intent();
                        progress.putExtra("com.brabevik.djkhaled2020.extra.PROGRESS_BYTES", bytes);
                        progress.putExtra("com.brabevik.djkhaled2020.extra.TOTAL_BYTES", total);
                        reply("PROGRESS", intent, progress);
                    }
                }
            }
            reply("DOWNLOADED", intent, null);
        } catch (InterruptedException e) {
            target.delete();
            reply("CANCELLED", intent, null);
        } catch (IOException | RuntimeException e) {
            target.delete();
            Intent error = new Intent();
            error.putExtra("com.brabevik.djkhaled2020.extra.ERROR_MESSAGE", e.getMessage());
            reply("ERROR", intent, error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Each reply's action is the prefix plus the stage name, and it carries every extra of the
     * request so receivers can tell which download it concerns; extras passed in are added last
     * and win on equal keys.
     */
    private void reply(String what, Intent request, Intent extras) {
        Intent reply = new Intent(BROADCAST_PREFIX + what);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(request);
        if (extras != null) {
            reply.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
