/*
 * Collects a track's title, artist, album, year and comment from its ID3 tags into a Tags map.
 * readId3v2 reads the tag at the head of the stream and walks its frames; readId3v1 reads the
 * 128-byte trailer. Tags keeps the first non-empty value for each name, so callers read ID3v2
 * before ID3v1 to let the newer tag win. deliver passes a finished lookup, either the Tags or an
 * exception, to a listener.
 */
package com.brabevik.djkhaled2020;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the ID3 tags of an audio file: ID3v2 (2.2, 2.3, 2.4) at its head, ID3v1 in its last 128
 * bytes.
 */
public final class TagReader {

    public interface TagReaderListener {
        void onStats(Tags tags);

        void onError(Exception e);
    }

    /** The tags found; each getter falls back on the item's own field when its tag is absent. */
    public static class Tags {
        /**
         * Keys are the names in the third column of FRAMES.
         */
        final Map<String, String> values = new HashMap<>();

        public String getTitle(AudioItem item) {
            return valueOr("title", item.title);
        }

        public String getArtist(AudioItem item) {
            return valueOr("artist", item.artist);
        }

        public String getAlbum(AudioItem item) {
            return valueOr("album", item.album);
        }

        public String getYear(AudioItem item) {
            return valueOr("year", item.year);
        }

        public String getComments(AudioItem item) {
            return valueOr("comment", item.description);
        }

        private String valueOr(String name, String fallback) {
            String value = values.get(name);
            // An empty value counts as absent, so the item's own field is used, and that field may
            // itself be null.
            return value != null && value.length() > 0 ? value : fallback;
        }

        private void putIfAbsent(String name, String value) {
            // Values are trimmed, blank ones are dropped, and a name that already has a value
            // keeps it.
            value = value.trim();
            if (value.length() > 0 && !values.containsKey(name)) {
                values.put(name, value);
            }
        }
    }

    /**
     * Each row is the ID3v2.3/2.4 frame id, the ID3v2.2 id, and the name the value is stored
     * under. TYER and TDRC both map to "year", and whichever frame comes first in the tag wins.
     */
    private static final String[][] FRAMES = {
            { "TIT2", "TT2", "title" }, { "TPE1", "TP1", "artist" }, { "TALB", "TAL", "album" },
            { "TYER", "TYE", "year" }, { "TDRC", "TDRC", "year" }, { "COMM", "COM", "comment" } };

    private TagReader() {
    }

    /** Hands a lookup's result, the tags or the exception that ended it, to its listener. */
    static void deliver(TagReaderListener listener, Object result) {
        if (result instanceof Tags) {
            listener.onStats((Tags) result);
        } else {
            // Anything that is not a Tags is cast to Exception, so callers must pass one or the
            // other.
            listener.onError((Exception) result);
        }
    }

    /**
     * The ID3v2 tag at the head of the stream, which is left after the tag.
     *
     * @return the number of bytes read
     */
    static int readId3v2(InputStream stream, Tags tags) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        byte[] header = new byte[10];
        in.readFully(header);
        // Without the "ID3" magic the 10 header bytes are still consumed and counted.
        if (header[0] != 'I' || header[1] != 'D' || header[2] != '3') {
            return header.length;
        }
        int version = header[3];
        // The tag size is stored sync-safe, seven bits per byte, and excludes the 10-byte header;
        // bytes 00 00 02 01 give 2<<7 | 1 = 257.
        byte[] tag = new byte[syncSafe(header, 6)];
        in.readFully(tag);
        // Version 2.2 frames have a 3-byte id and a 3-byte size; versions 2.3 and 2.4 have a
        // 4-byte id, a 4-byte size and 2 flag bytes.
        int idLength = version == 2 ? 3 : 4;
        int headerLength = version == 2 ? 6 : 10;
        int pos = 0;
        // In versions 2.3 and 2.4, flag 0x40 marks an extended header. Its size is sync-safe and
        // counts itself in 2.4, but is plain and leaves out its own 4 size bytes in 2.3, hence the
        // added 4.
        if (version > 2 && (header[5] & 0x40) != 0) {
            // skip the extended header
            pos = version == 4 ? syncSafe(tag, 0) : 4 + bigEndian(tag, 0, 4);
        }
        // The walk stops when no full frame header fits, or at a zero byte, which is where padding
        // begins.
        while (pos + headerLength <= tag.length && tag[pos] != 0) {
            String id = new String(tag, pos, idLength, "ISO-8859-1");
            // Frame sizes are sync-safe only in version 2.4; versions 2.2 and 2.3 store them as
            // plain big-endian numbers.
            int size = version == 2 ? bigEndian(tag, pos + 3, 3) : version == 4 ? syncSafe(tag, pos + 4) : bigEndian(tag, pos + 4, 4);
            int start = pos + headerLength;
            // An empty frame or one that runs past the tag ends the walk, so later frames are not
            // read.
            if (size <= 0 || start + size > tag.length) {
                break;
            }
            for (String[] frame : FRAMES) {
                if (id.equals(version == 2 ? frame[1] : frame[0])) {
                    // Text frames begin with one encoding byte, so the text itself starts one byte
                    // later and is one byte shorter; comment frames (COMM, COM) have their own
                    // layout.
                    tags.putIfAbsent(frame[2], id.startsWith("C") ? comment(tag, start, size) : text(tag, start + 1, size - 1, tag[start]));
                }
            }
            pos = start + size;
        }
        // The return value is the full tag length, header plus body, so a caller can tell where
        // the audio begins.
        return header.length + tag.length;
    }

    /** The ID3v1 tag in the last 128 bytes of a file; its fields serve where ID3v2 had none. */
    static void readId3v1(byte[] last128, Tags tags) throws IOException {
        // A trailer shorter than 128 bytes, or one without the "TAG" magic, adds nothing.
        if (last128.length < 128 || last128[0] != 'T' || last128[1] != 'A' || last128[2] != 'G') {
            return;
        }
        tags.putIfAbsent("title", latin1(last128, 3, 30));
        tags.putIfAbsent("artist", latin1(last128, 33, 30));
        tags.putIfAbsent("album", latin1(last128, 63, 30));
        tags.putIfAbsent("year", latin1(last128, 93, 4));
        // In ID3v1.1 a zero at offset 125 means offset 126 holds a track number, so the comment is
        // only 28 bytes long.
        tags.putIfAbsent("comment", latin1(last128, 97, last128[125] == 0 ? 28 : 30));
    }

    private static String comment(byte[] tag, int start, int size) throws IOException {
        // encoding, language (3), a description ended by a terminator, then the text
        byte encoding = tag[start];
        // Skips the encoding byte and the 3-byte language code.
        int pos = start + 4;
        int end = start + size;
        boolean wide = encoding == 1 || encoding == 2;
        // In one-byte encodings a single zero ends the description; in UTF-16 a pair of zeros
        // does, and stepping two bytes at a time keeps the scan on character boundaries.
        while (pos < end && !(tag[pos] == 0 && (!wide || pos + 1 < end && tag[pos + 1] == 0))) {
            pos += wide ? 2 : 1;
        }
        // Steps past the terminator; if the description filled the whole frame, the comment is
        // empty.
        pos += wide ? 2 : 1;
        return pos < end ? text(tag, pos, end - pos, encoding) : "";
    }

    private static String text(byte[] data, int start, int length, byte encoding) throws IOException {
        // Encoding 1 is UTF-16 read with its byte-order mark, 2 is big-endian UTF-16 without one,
        // 3 is UTF-8, and any other value is read as Latin-1.
        String charset = encoding == 1 ? "UTF-16" : encoding == 2 ? "UTF-16BE" : encoding == 3 ? "UTF-8" : "ISO-8859-1";
        // A negative length is treated as zero and gives an empty string.
        String value = new String(data, start, Math.max(length, 0), Charset.forName(charset));
        int nul = value.indexOf('\0');
        // Cuts the value at its first NUL, so padding and any further strings are dropped:
        // "Title\0x" gives "Title".
        return nul >= 0 ? value.substring(0, nul) : value;
    }

    private static String latin1(byte[] data, int start, int length) throws IOException {
        return text(data, start, length, (byte) 0);
    }

    private static int syncSafe(byte[] b, int pos) {
        // Uses the low seven bits of each of four bytes, giving 28 bits at most.
        return (b[pos] & 0x7f) << 21 | (b[pos + 1] & 0x7f) << 14 | (b[pos + 2] & 0x7f) << 7 | (b[pos + 3] & 0x7f);
    }

    private static int bigEndian(byte[] b, int pos, int length) {
        int value = 0;
        for (int i = 0; i < length; i++) {
            // Masking with 0xff stops sign extension; bytes 00 01 00 give 256.
            value = value << 8 | (b[pos + i] & 0xff);
        }
        return value;
    }
}
