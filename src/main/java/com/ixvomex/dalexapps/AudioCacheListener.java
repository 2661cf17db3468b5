/*
 * AudioCacheMap.setStatus reports a key's new state here, only when the state changes.
 */
package com.ixvomex.dalexapps;

public interface AudioCacheListener {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
