/*
 * A plain mutable record whose fields are read and written directly; empty() and new give the same
 * start: an empty name, not cached, READY, progress and size 0.
 */
package com.ixvomex.dalexapps;

/**
 * One entry of an AudioCacheMap. fileName is the name of the downloaded file inside the map's
 * directory; cached is true once that file is complete.
 */
public class CacheItem {
    public enum CacheState {
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        READY
    }

    public String fileName = "";
    public boolean cached;
    public CacheState state = CacheState.READY;
    public int progress;
    public int size;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
