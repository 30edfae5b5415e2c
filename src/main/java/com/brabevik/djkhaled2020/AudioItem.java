/*
 * Describes one playable track as a Parcelable value. Its type tells AudioService whether location
 * is an asset file name or a URL, and it decides the download and share checks. equals compares
 * every field, while isSameTrack compares only the type and a normalized location. Builder fills
 * in the location, title, description and type.
 */
package com.brabevik.djkhaled2020;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: a bundled file, a file on a server or a live stream.
 */
public class AudioItem implements Parcelable {

    /** The track types; their names are the values of the track types arrays. */
    public enum Type {
        ASSET,
        REMOTE_FILE,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String title;
    public String description;
    /** The file name within the playlist's asset folder, or the track's URL. */
    public String location;
    public String artist;
    public String album;
    public String year;
    /**
     * A new item, and one built without a type, is a bundled asset.
     */
    public Type type = Type.ASSET;

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** Only a file on a server can be fetched into the cache. */
    public boolean isDownloadable() {
        // A null or empty location is never downloadable, whatever the type.
        return type == Type.REMOTE_FILE && location != null && location.length() > 0;
    }

    /** A track with a public address can be shared by that address. */
    public boolean isShareable() {
        // Both remote files and live streams can be shared.
        return type != Type.ASSET && location != null && location.length() > 0;
    }

    public static AudioItem empty() {
        // Returns an item with every text field null and the ASSET type.
        return new AudioItem();
    }

    /** The URI without surrounding spaces or a trailing slash, its scheme and host in lower case. */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        String normalized = uri.trim();
        // The loop removes every trailing slash, not just one.
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        int schemeEnd = normalized.indexOf("://");
        // It must be greater than 0 rather than 0 or more, so a string that starts with "://" is
        // not treated as having a scheme.
        if (schemeEnd > 0) {
            // When there is no path, the host runs to the end of the string and the whole string
            // is lower-cased.
            int hostEnd = normalized.indexOf('/', schemeEnd + 3);
            if (hostEnd < 0) {
                hostEnd = normalized.length();
            }
            normalized = normalized.substring(0, hostEnd).toLowerCase(Locale.US) + normalized.substring(hostEnd);
        }
        return normalized;
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // Comparing ignores case in the path as well. Two items of the same type with null or
        // blank locations count as the same track.
        return a != null && b != null && a.type == b.type
                && normalizeUri(a.location).equalsIgnoreCase(normalizeUri(b.location));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // All seven fields take part, which is stricter than isSameTrack.
        return EqualsUtil.equal(title, other.title) && EqualsUtil.equal(description, other.description)
                && EqualsUtil.equal(location, other.location) && EqualsUtil.equal(artist, other.artist)
                && EqualsUtil.equal(album, other.album) && EqualsUtil.equal(year, other.year) && type == other.type;
    }

    @Override
    public int hashCode() {
        // Only location and title are hashed; both are in equals, so equal items get equal hashes.
        return (location != null ? location.hashCode() : 0) * 31 + (title != null ? title.hashCode() : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in createFromParcel.
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(location);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.description = in.readString();
            item.location = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // A type name with no matching constant makes valueOf throw.
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public static class Builder {
        public String fileName;
        public String title;
        public String description;
        public Type type = Type.ASSET;

        /**
         * fileName becomes location; artist, album and year stay null.
         */
        public AudioItem build() {
            AudioItem item = new AudioItem();
            item.location = fileName;
            item.title = title;
            item.description = description;
            item.type = type;
            return item;
        }
    }
}
