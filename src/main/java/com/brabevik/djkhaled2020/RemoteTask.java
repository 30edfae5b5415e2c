/*
 * Makes two GET requests on a worker thread, one for the whole file and one for its last 128
 * bytes, and fills one Tags object from both. The tags, or the failure, then go to
 * TagReader.deliver on the main thread.
 */
package com.brabevik.djkhaled2020;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

/**
 * Reads the ID3 tags of a file on a server: ID3v2 from the head of the reply, ID3v1 from its last
 * 128 bytes, asked for as a range.
 */
public class RemoteTask extends BlinkTimer<String, Object> {

    private final TagReader.TagReaderListener listener;

    public RemoteTask(TagReader.TagReaderListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... urls) {
        TagReader.Tags tags = new TagReader.Tags();
        try {
            // readId3v2 gets the reply's stream from its first byte; closing the stream and
            // disconnecting end the request, however much was read.
            HttpURLConnection connection = open(urls[0], null);
            try (InputStream in = connection.getInputStream()) {
                TagReader.readId3v2(in, tags);
            } finally {
                connection.disconnect();
            }
            // "bytes=-128" is a suffix range: a server that honours it sends just the final 128
            // bytes, with status 206.
            connection = open(urls[0], "bytes=-128");
            try (InputStream in = connection.getInputStream()) {
                // A server that ignores the range sends the whole file: its end is kept.
                ByteArrayOutputStream tail = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    tail.write(buffer, 0, n);
                }
                byte[] bytes = tail.toByteArray();
                // For a 5000-byte reply this keeps bytes 4872 to 4999; a reply shorter than 128
                // bytes is passed whole.
                TagReader.readId3v1(Arrays.copyOfRange(bytes, Math.max(0, bytes.length - 128), bytes.length), tags);
            } finally {
                connection.disconnect();
            }
            return tags;
        } catch (IOException | RuntimeException e) {
            // Failures become the result, so deliver gets either the tags or the exception.
            return e;
        }
    }

    private static HttpURLConnection open(String url, String range) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) {
            connection.setRequestProperty("Range", range);
        }
        // getResponseCode sends the request; any status of 400 or more is thrown as an
        // IOException.
        if (connection.getResponseCode() >= 400) {
            connection.disconnect();
            throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
        }
        return connection;
    }

    @Override
    protected void onPostExecute(Object result) {
        TagReader.deliver(listener, result);
    }
}
