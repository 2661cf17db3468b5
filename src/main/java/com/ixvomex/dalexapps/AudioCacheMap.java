/*
 * Keeps per-key download state in an access-ordered LinkedHashMap capped at maxSize, and moves it
 * to and from a binary file. The setters go through item(), which creates an entry on first use;
 * that put is what can push out the least recently used entry and start deleting its cached file.
 * State changes go to statusListener and file deletions to deleteListener. save and load share one
 * record layout and must change together.
 */
package com.ixvomex.dalexapps;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The cache items by key (the download URL), least recently used first. Beyond maxSize items the
 * eldest is dropped and its file deleted. The methods are synchronized, since the saver, loader
 * and updater services use a map on their own threads.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onItemDeleted(String key, String path, boolean deleted);
    }

    /**
     * With maxSize 0 each put is evicted at once, so this shared map never keeps an item and its
     * getters return their empty defaults.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** The application context, set by AudioCacheService.onCreate. */
    static Context context;

    public DeleteListener deleteListener;
    public AudioCacheListener.StatusListener statusListener;
    private final int maxSize;
    /**
     * accessOrder is true: each get, and each put of a key already present, moves that entry to
     * the end; containsKey does not count as a use.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // LinkedHashMap calls this after every insertion. With maxSize 2: put A, put B, get A,
            // put C gives size 3, so B, now the eldest, is removed.
            if (size() <= maxSize) {
                return false;
            }
            final String key = eldest.getKey();
            final String path = filePath(eldest.getValue());
            // Only an item marked cached and holding a file name has a file to delete; the entry
            // itself is dropped either way.
            if (eldest.getValue().cached && path.length() > 0) {
                new FileDeleter(new FileDeleter.DeleteCallback() {
                    @Override
                    public void onFileDeleted(boolean deleted) {
                        // The callback reads deleteListener when it runs, not at the moment the
                        // entry was evicted.
                        if (deleteListener != null) {
                            deleteListener.onItemDeleted(key, path, deleted);
                        }
                    }
                }).execute(path);
            }
            return true;
        }
    };

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /**
     * Not synchronized itself; every caller already holds the map's lock. Creating an entry can
     * evict another, so even a setter can end in a file deletion.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private String filePath(CacheItem item) {
        // Names are resolved against getDirectory(); an item without a file name gives an empty
        // path, which removeEldestEntry treats as nothing to delete.
        return item.fileName.length() > 0 ? new File(getDirectory(), item.fileName).getAbsolutePath() : "";
    }

    public synchronized boolean containsKey(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        // A found key counts as used and moves to the end; an unknown key gets CacheItem.empty(),
        // and unlike the setters no entry is created.
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        // An unknown key gives null, not a default state.
        return item != null ? item.state : null;
    }

    public synchronized void setStatus(String key, CacheItem.CacheState state) {
        CacheItem item = item(key);
        // The listener is called only on a real change, and while this map's lock is held.
        if (item.state != state) {
            item.state = state;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    }

    public synchronized void setStatusWithSize(String key, int size, CacheItem.CacheState state) {
        // The size is stored before setStatus, so a listener reacting to the new state already
        // sees it.
        item(key).size = size;
        setStatus(key, state);
    }

    public synchronized void setProgress(String key, int percent) {
        item(key).progress = percent;
    }

    public synchronized void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized void setFileName(String key, String fileName) {
        item(key).fileName = fileName;
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item != null ? filePath(item) : "";
    }

    public String getDirectory() {
        // Reads the static context on each call, so context must be set first.
        return new File(context.getCacheDir(), "audio").getAbsolutePath();
    }

    /** The URL's file name, prefixed with the key's hash so that two URLs get two files. */
    public String makeFileName(String key) {
        // %08x writes the hash as eight hex digits, in two's complement for negatives. With the
        // guessed name track.mp3, a hashCode of 0xabcd gives 0000abcd_track.mp3 and a hashCode of
        // -1 gives ffffffff_track.mp3.
        return String.format(Locale.ROOT, "%08x_%s", key.hashCode(), URLUtil.guessFileName(key, null, null));
    }

    /** Takes every item of other, replacing items of the same key. */
    public synchronized void merge(AudioCacheMap other) {
        // Takes other's lock inside this one. putAll copies references, so both maps then hold the
        // same CacheItem objects, and each put can evict this map's eldest entry.
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    public synchronized void save(File file) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        try {
            // Layout: a record count, then for each item its key, file name, cached flag, state
            // name, progress and size; load reads them in the same order.
            out.writeInt(items.size());
            // Iterating does not reorder an access-ordered map, so records go from least to most
            // recently used, and load's puts rebuild that order.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // A string over 65535 encoded bytes makes writeUTF throw UTFDataFormatException,
                // an IOException; state must be non-null, since name() is called on it.
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeBoolean(item.cached);
                out.writeUTF(item.state.name());
                out.writeInt(item.progress);
                out.writeInt(item.size);
            }
        } finally {
            // Closing flushes the buffered stream, so the last records reach the file.
            out.close();
        }
    }

    public synchronized void load(File file) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            // A count of zero or less reads no records.
            for (int i = in.readInt(); i > 0; i--) {
                // item() updates an entry already present with the same key, and new entries
                // beyond maxSize push out the eldest ones, deleting their files.
                CacheItem item = item(in.readUTF());
                item.fileName = in.readUTF();
                item.cached = in.readBoolean();
                // An unknown state name throws IllegalArgumentException, rethrown below as
                // IOException; records read before any failure stay in the map.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.progress = in.readInt();
                item.size = in.readInt();
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        } finally {
            in.close();
        }
    }
}
