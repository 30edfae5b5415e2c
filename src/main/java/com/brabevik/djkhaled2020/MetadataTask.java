/*
 * Fetches a stream server's /7.html status page on a worker thread and parses it into
 * ShoutcastStats. The stats, or the failure, then go to the listener on the main thread.
 */
package com.brabevik.djkhaled2020;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's stats from its server's SHOUTcast v1 status page, /7.html.
 */
public class MetadataTask extends BlinkTimer<String, Object> {

    private final ShoutcastListener listener;

    public MetadataTask(ShoutcastListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... streamUrls) {
        try {
            URL stream = new URL(streamUrls[0]);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            // SHOUTcast v1 answers /7.html only to a browser's user agent.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // Any status but 200 counts as a failure.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                try (InputStream in = connection.getInputStream()) {
                    ByteArrayOutputStream page = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        page.write(buffer, 0, n);
                    }
                    return ShoutcastStats.parse(page.toString("UTF-8"));
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            // The exception itself becomes the result, so doInBackground never throws and
            // onPostExecute sends everything that is not ShoutcastStats to onError.
            return e;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof ShoutcastStats) {
            listener.onStats((ShoutcastStats) result);
        } else {
            listener.onError((Exception) result);
        }
    }
}
