/*
 * Keeps a screen's tracks, the current track and the repeat, shuffle and update modes, and moves
 * through the tracks in play order. Loader saves and reads the playlist as JSON in the app's
 * files, and the Playlist(Loader) constructor rebuilds it from that JSON. Expander and
 * PlaylistExpander build new playlists from track arrays or from screen settings. Play order is
 * index order, or in shuffle mode the order in shuffleOrder, which is rebuilt whenever it is
 * missing or its size differs from the track count.
 */
package com.brabevik.djkhaled2020;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of a screen, with the current track and the shuffle and repeat modes.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum UpdateMode { AUTOMATIC, MANUAL }

    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public String playlistId;
    public String name;
    /** The asset folder that holds the bundled tracks. */
    public String folder;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * A permutation of the track indexes in play order: entry p is the track played at position p.
     */
    public List<Integer> shuffleOrder;
    /**
     * -1 means no current track; getCurrentIndex also reads any out-of-range value as -1.
     */
    public int currentIndex = -1;
    public long timestamp;
    public UpdateMode updateMode = UpdateMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.State playerState = AudioService.State.Stopped;
    public String source;
    public String target;
    public String base;
    public String option;

    /**
     * Left empty for the builders below, which fill in the fields themselves.
     */
    Playlist() {
    }

    /** The playlist that the loader read. */
    public Playlist(Loader loader, Context context) {
        // The loader must hold data, from load or from a playlist, or this line throws.
        JSONObject json = loader.data;
        playlistId = json.optString("id", null);
        name = json.optString("name", null);
        folder = json.optString("folder", null);
        currentIndex = json.optInt("currentIndex", -1);
        timestamp = json.optLong("timestamp");
        // An unknown mode name throws IllegalArgumentException; a missing one takes the default.
        updateMode = UpdateMode.valueOf(json.optString("updateMode", UpdateMode.AUTOMATIC.name()));
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        source = json.optString("source", null);
        target = json.optString("target", null);
        base = json.optString("base", null);
        option = json.optString("option", null);
        JSONArray jsonItems = json.optJSONArray("items");
        for (int i = 0; jsonItems != null && i < jsonItems.length(); i++) {
            // Every entry must be a JSON object; a missing track field reads as null, and a
            // missing type as ASSET.
            JSONObject jsonItem = jsonItems.optJSONObject(i);
            AudioItem item = new AudioItem();
            item.title = jsonItem.optString("title", null);
            item.description = jsonItem.optString("description", null);
            item.location = jsonItem.optString("location", null);
            item.artist = jsonItem.optString("artist", null);
            item.album = jsonItem.optString("album", null);
            item.year = jsonItem.optString("year", null);
            item.type = AudioItem.Type.valueOf(jsonItem.optString("type", AudioItem.Type.ASSET.name()));
            items.add(item);
        }
        JSONArray jsonOrder = json.optJSONArray("shuffleOrder");
        // A saved order is kept only when its length matches the track count; otherwise it stays
        // null and is rebuilt when shuffle mode needs it.
        if (jsonOrder != null && jsonOrder.length() == items.size()) {
            shuffleOrder = new ArrayList<>();
            for (int i = 0; i < jsonOrder.length(); i++) {
                shuffleOrder.add(jsonOrder.optInt(i));
            }
        }
        // A saved index past the track list, such as 5 with 3 tracks, becomes -1.
        if (!isValidIndex(currentIndex)) {
            currentIndex = -1;
        }
    }

    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /** A check of the playlist classes; this build has nothing to check. */
    public static void verify() {
    }

    public int getCount() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < getCount();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The current track's index, -1 when there is none. */
    public int getCurrentIndex() {
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    public void setCurrentIndex(int index) {
        // An index out of range clears the current track rather than keeping the old one.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never matches, even when no track is current.
        return index != -1 && index == getCurrentIndex();
    }

    public AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    /** The key of the track's entry in the audio cache: its location. */
    public String getTrackKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.location : null;
    }

    /** The same playlist, perhaps in another version: the ids match. */
    public boolean isSameAs(Playlist other) {
        // Two playlists without ids never count as the same.
        return other != null && playlistId != null && playlistId.equals(other.playlistId);
    }

    /**
     * Builds a new random order of all indexes; for three tracks it might be [2, 0, 1], meaning
     * track 2 plays first.
     */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < getCount(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /** Moves to the track before the current one, the last before the first. */
    public void previous() {
        int count = getCount();
        if (count == 0) {
            return;
        }
        // With no current track the position is -1, so like the first position it wraps to the
        // last: with 4 tracks in index order, moving back from index 0 goes to index 3.
        int position = orderPosition(getCurrentIndex());
        position = position <= 0 ? count - 1 : position - 1;
        currentIndex = trackAt(position);
    }

    /**
     * Moves to the track that follows the current one. When a track ends, repeat one stays on it
     * and repeat off stops after the last track; otherwise the list wraps.
     *
     * @return false when there is no next track
     */
    public boolean next(AdvanceReason reason) {
        int count = getCount();
        if (count == 0) {
            return false;
        }
        // Repeat one keeps the current track and reports success without moving; a manual skip
        // still advances.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && getCurrentIndex() != -1) {
            return true;
        }
        // No current track gives position 0, the first in play order.
        int position = orderPosition(getCurrentIndex()) + 1;
        if (position >= count) {
            // Only a track ending with repeat off stops at the end, leaving the current track as
            // it was; a skip or repeat all wraps to position 0.
            if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    private boolean isShuffled() {
        // Rebuilding here covers a saved order that was dropped, or a track list that changed size
        // after the order was made.
        if (shuffleMode == ShuffleMode.SHUFFLE && (shuffleOrder == null || shuffleOrder.size() != getCount())) {
            shuffle();
        }
        return shuffleMode == ShuffleMode.SHUFFLE;
    }

    private int orderPosition(int index) {
        // Maps a track index to its position: with order [2, 0, 1], index 0 is at position 1.
        return index == -1 || !isShuffled() ? index : shuffleOrder.indexOf(index);
    }

    private int trackAt(int position) {
        // The reverse map: with order [2, 0, 1], position 1 plays track 0.
        return isShuffled() ? shuffleOrder.get(position) : position;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // JSONObject.put with a null value leaves the key out, so null fields are not written and
        // read back as null through the constructor's defaults; playerState is not saved.
        json.put("id", playlistId).put("name", name).put("folder", folder).put("currentIndex", currentIndex)
                .put("timestamp", timestamp).put("updateMode", updateMode.name()).put("shuffleMode", shuffleMode.name())
                .put("repeatMode", repeatMode.name()).put("source", source).put("target", target).put("base", base)
                .put("option", option);
        JSONArray jsonItems = new JSONArray();
        for (AudioItem item : items) {
            jsonItems.put(new JSONObject().put("title", item.title).put("description", item.description)
                    .put("location", item.location).put("artist", item.artist).put("album", item.album)
                    .put("year", item.year).put("type", item.type.name()));
        }
        json.put("items", jsonItems);
        if (shuffleOrder != null) {
            // A null order is left out and so reads back as null.
            json.put("shuffleOrder", new JSONArray(shuffleOrder));
        }
        return json;
    }

    /**
     * Reads and writes a playlist as JSON in the app's files folder.
     */
    public static class Loader {

        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile, so a state written on one thread is seen by others.
         */
        public volatile State state = State.PENDING;
        /** When the saved playlist was made. */
        public long loadedAt;
        /**
         * The JSON that Playlist(Loader) reads, set by load or by the Loader(Playlist)
         * constructor.
         */
        JSONObject data;

        public Loader() {
        }

        public Loader(Playlist playlist) {
            try {
                data = playlist.toJson();
            } catch (JSONException e) {
                // On failure data stays null, so write throws and the Playlist constructor cannot
                // read it.
                state = State.FAILED;
            }
        }

        /** Abandoned: cancelled before the work was done. */
        public boolean isFinished() {
            return state == State.CANCELLED;
        }

        public void load(Context context, String file) throws IOException {
            state = State.RUNNING;
            // The file is read whole from the app's private files folder and decoded as UTF-8, the
            // encoding that write uses.
            try (InputStream in = new FileInputStream(context.getFileStreamPath(file))) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, n);
                }
                data = new JSONObject(bytes.toString("UTF-8"));
                // A file with no timestamp fails the same way as one that is not JSON.
                loadedAt = data.getLong("timestamp");
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Not a playlist: " + file, e);
            }
            // Only RUNNING moves to DONE, so a state set by another thread during the read, such
            // as CANCELLED, is kept.
            if (state == State.RUNNING) {
                state = State.DONE;
            }
        }

        public void write(Context context, String file) throws IOException {
            if (data == null) {
                throw new IOException("No playlist to write");
            }
            state = State.RUNNING;
            // MODE_PRIVATE replaces any earlier file of that name.
            try (FileOutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
                out.write(data.toString().getBytes("UTF-8"));
            }
            state = State.DONE;
        }
    }

    /**
     * Builds a playlist from the resource arrays of its tracks, in the playlist manager.
     */
    public static class Expander {

        public enum State { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * Written by cancel on any thread and checked by expand between tracks, hence volatile.
         */
        public volatile State state = State.PENDING;
        public String source;
        public String target;
        public String base;
        public String option;
        private final String playlistId;
        private final String folder;
        private final List<AudioItem> items = new ArrayList<>();

        public Expander(String playlistId, String folder) {
            this.playlistId = playlistId;
            this.folder = folder;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        /** Abandoned: cancelled before the work was done. */
        public boolean isFinished() {
            return state == State.CANCELLED;
        }

        /** Makes one track of each entry of the parallel arrays; arrays of other lengths give none. */
        public Expander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only a fresh expander starts running: a cancelled one stays cancelled and adds no
            // tracks, and a second call after DONE clears the tracks and adds none.
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            items.clear();
            // Arrays of unequal lengths still end in DONE, with no tracks.
            if (files.length == titles.length && files.length == descriptions.length && files.length == types.length) {
                // The state is checked before each track, so a cancel from another thread stops
                // the loop and leaves the tracks made so far.
                for (int i = 0; i < files.length && state == State.RUNNING; i++) {
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.fileName = files[i];
                    builder.title = titles[i];
                    builder.description = descriptions[i];
                    // A type name that is not an AudioItem.Type constant throws
                    // IllegalArgumentException.
                    builder.type = AudioItem.Type.valueOf(types[i]);
                    items.add(builder.build());
                }
            }
            if (state == State.RUNNING) {
                state = State.DONE;
            }
            return this;
        }

        public Playlist build() {
            // The track list is copied, so a later expand does not change a built playlist; the
            // timestamp is the build time.
            Playlist playlist = new Playlist();
            playlist.playlistId = playlistId;
            playlist.folder = folder;
            playlist.items = new ArrayList<>(items);
            playlist.timestamp = System.currentTimeMillis();
            playlist.source = source;
            playlist.target = target;
            playlist.base = base;
            playlist.option = option;
            return playlist;
        }
    }

    /**
     * Builds a screen's playlist from what the screen sets.
     */
    public static class PlaylistExpander {

        public enum ExpandState { STARTED, CANCELLED, FINISHED }

        public String name;
        public String id;
        public ExpandState state;
        public List<AudioItem> items;
        public long timestamp;
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        public PlaylistExpander(Context context) {
        }

        /** The playlist; its asset folder is the first part of its name ("Audio563285/playlist_0"). */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.playlistId = id;
            playlist.name = name;
            // lastIndexOf must be greater than 0, so a name with no slash, or whose only slash
            // comes first, gives the folder "".
            playlist.folder = name != null && name.lastIndexOf('/') > 0 ? name.substring(0, name.lastIndexOf('/')) : "";
            // Null items leave the new playlist's empty list in place.
            if (items != null) {
                playlist.items = new ArrayList<>(items);
            }
            playlist.timestamp = timestamp;
            playlist.updateMode = updateMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }
}
