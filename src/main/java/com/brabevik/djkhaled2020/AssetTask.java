/*
 * Reads ID3 tags from a bundled asset on a background thread. It reads ID3v2 from the start of the
 * stream, skips ahead to the last 128 bytes and reads them as an ID3v1 block into the same Tags
 * object. The result is either the tags or the exception that stopped the read, and onPostExecute
 * passes it to TagReader.deliver.
 */
package com.brabevik.djkhaled2020;

import android.content.res.AssetFileDescriptor;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the ID3 tags of a bundled file.
 */
public class AssetTask extends BlinkTimer<AssetFileDescriptor, Object> {

    private final TagReader.TagReaderListener listener;

    public AssetTask(TagReader.TagReaderListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        TagReader.Tags tags = new TagReader.Tags();
        try {
            // One stream: closing it closes the file descriptor.
            try (InputStream in = file.createInputStream()) {
                // Only the first descriptor passed is used. For example, with a 10000-byte file
                // and a readId3v2 result of 2048, the task skips 7824 bytes and then reads the
                // final 128.
                long toSkip = file.getLength() - 128 - TagReader.readId3v2(in, tags);
                // A negative amount means the file is too short to hold the trailing block after
                // what was read, so no ID3v1 read is made and only the ID3v2 tags are returned.
                if (toSkip >= 0) {
                    while (toSkip > 0) {
                        // skip() may move past fewer bytes than asked, so the loop subtracts what
                        // it actually skipped until nothing is left.
                        toSkip -= in.skip(toSkip);
                    }
                    byte[] last = new byte[128];
                    new DataInputStream(in).readFully(last);
                    TagReader.readId3v1(last, tags);
                }
            }
            return tags;
        } catch (IOException | RuntimeException e) {
            // The exception is returned as the result instead of being thrown, so the UI side
            // still gets a delivery.
            return e;
        } finally {
            try {
                file.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        TagReader.deliver(listener, result);
    }
}
