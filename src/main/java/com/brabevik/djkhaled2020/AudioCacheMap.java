/*
 * Keeps one audio cache as a LinkedHashMap from key to CacheItem, kept in insertion order and
 * capped by removeEldestEntry. Accessors lock on the map itself. setStatus tells the status
 * listener after the lock is released. write and read define the binary file format that
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater share, and read must keep the field
 * order of write.
 */
package com.brabevik.djkhaled2020;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of one audio cache, by the URI they were downloaded from. It holds at most
 * maxEntries: the oldest entry is pushed out, its file deleted and the result reported.
 */
public class AudioCacheMap {

    public interface DeleteResultListener {
        void onDeleteResult(String fromUri, String toPath, boolean success);
    }

    /**
     * With a cap of zero, every put is followed at once by eviction: after the put the size is 1,
     * which is more than 0. So this map never keeps an entry.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    /**
     * These listeners are package-private and assigned from outside; statusListener is read once
     * per call in setStatus.
     */
    DeleteResultListener deleteListener;
    AudioCacheController.StatusListener statusListener;
    private final int maxEntries;
    /**
     * The map is in insertion order, not access order, so updating an existing key through entry()
     * does not move it. The eldest entry is always the one added first.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // For example, with maxEntries 3, adding a fourth key gives size 4, and the
            // first-added entry is removed.
            if (size() <= maxEntries) {
                return false;
            }
            String fileName = eldest.getValue().fileName;
            if (fileName != null && fileName.length() > 0) {
                File file = new File(getDirectory(), fileName);
                // A file that is already gone counts as deleted, so the listener hears success.
                boolean deleted = !file.exists() || file.delete();
                if (deleteListener != null) {
                    deleteListener.onDeleteResult(eldest.getKey(), file.getAbsolutePath(), deleted);
                }
            }
            // The entry is dropped whether or not its file could be deleted, and also when it had
            // no file name.
            return true;
        }
    };

    public AudioCacheMap(int maxEntries, DeleteResultListener deleteListener) {
        this.maxEntries = maxEntries;
        this.deleteListener = deleteListener;
    }

    /**
     * Creates entries on demand, so every setter called with an unknown key adds an entry and can
     * push out the eldest one.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        // A null key answers false without a lookup.
        return key != null && items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        // Either the cached flag or the DOWNLOADED state is enough.
        return item != null && (item.cached || item.state == CacheItem.CacheState.DOWNLOADED);
    }

    /** The full path of the entry's file, "" when it has none. */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null && item.fileName.length() > 0 ? new File(getDirectory(), item.fileName).getAbsolutePath() : "";
    }

    public synchronized void setPath(String key, String path) {
        // Only the last path segment is kept. For example, ".../audio_cache/a.mp3" is stored as
        // "a.mp3", and getPath joins it back with getDirectory().
        entry(key).fileName = new File(path).getName();
    }

    /** The cache directory on external storage. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.brabevik.djkhaled2020/files/audio_cache").getAbsolutePath();
    }

    /** A path in the cache directory for the file at fromUri, named after its last segment. */
    public String allocatePath(String fromUri) {
        String name = fromUri.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(fromUri.hashCode()) + "_" + name).getAbsolutePath();
    }

    public void setStatus(String key, CacheItem.CacheState state) {
        synchronized (this) {
            entry(key).state = state;
        }
        // The listener is read once into a local and called outside the lock, so the map is not
        // held while the listener runs.
        AudioCacheController.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public void setStatusAndProgress(String key, int progress, CacheItem.CacheState state) {
        // Progress is set before the status, so a status listener that reads the item already sees
        // the new progress.
        setProgress(key, progress);
        setStatus(key, state);
    }

    public synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    /** Marks whether the entry's file is in the cache. */
    public synchronized void setFlag(String key, boolean cached) {
        entry(key).cached = cached;
    }

    public synchronized void setPlaybackPosition(String key, int position) {
        entry(key).playbackPosition = position;
    }

    /** The key of the entry whose file has this name or path, "" when none has. */
    public synchronized String getKey(String fileName) {
        // Accepts either a bare name or a full path; the first match in insertion order wins.
        String name = new File(fileName).getName();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            if (name.equals(e.getValue().fileName)) {
                return e.getKey();
            }
        }
        return "";
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Never returns null: an unknown key gives a fresh empty item that is not added to the
        // map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /** Takes every entry of the other map, which wins where both have one. */
    public void mergeFrom(AudioCacheMap other) {
        // The entries are copied under the other map's lock and added under this map's lock, and
        // the two locks are never held together. Adding them can push out this map's oldest
        // entries.
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    synchronized void write(DataOutputStream out) throws IOException {
        // Format: an entry count, then for each entry its key, cached flag, file name, state name,
        // progress and playback position.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeBoolean(item.cached);
            out.writeUTF(item.fileName);
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
            out.writeInt(item.playbackPosition);
        }
    }

    /**
     * The fields must be read in the order write uses. Entries go through entry(), so they are
     * merged into whatever the map already holds. An unknown state name makes valueOf throw.
     */
    synchronized void read(DataInputStream in) throws IOException {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            CacheItem item = entry(in.readUTF());
            item.cached = in.readBoolean();
            item.fileName = in.readUTF();
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.progress = in.readInt();
            item.playbackPosition = in.readInt();
        }
    }
}
