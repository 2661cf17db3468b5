/*
 * Handles one request at a time on the IntentService worker thread. It marks KEY as downloaded in
 * the named cache file, through the map AudioCacheService holds for that file or, failing that,
 * through a temporary map. It then saves the file and broadcasts the outcome.
 */
package com.ixvomex.dalexapps;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, which
 * is no longer the current one. The map registered under that name is updated when there is one,
 * so a later switch back to it sees the download; otherwise the file is read. Answers SAVED or
 * ERROR with the request's extras (KEY, PATH, AUTOPLAY...).
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it must enter the foreground.
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.ixvomex.dalexapps.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.ixvomex.dalexapps.extra.KEY");
        String path = intent.getStringExtra("com.ixvomex.dalexapps.extra.PATH");
        String action = "com.ixvomex.dalexapps.AudioCacheUpdater.broadcast.SAVED";
        try {
            File file = getFileStreamPath(fileName);
            AudioCacheMap cacheMap = AudioCacheService.findCacheMap(fileName);
            if (cacheMap == null) {
                // A temporary map is never registered; with no file yet it stays empty, so the
                // save below writes a file holding this one key.
                cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                if (file.exists()) {
                    cacheMap.load(file);
                }
            }
            // Only the last path segment is kept, since filePath resolves names against
            // getDirectory(): a PATH ending in /0000abcd_track.mp3 stores 0000abcd_track.mp3.
            cacheMap.setFileName(key, new File(path).getName());
            cacheMap.setCached(key, true);
            // On a registered map this calls its statusListener unless the state was already
            // DOWNLOADED.
            cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // A registered map is saved too, so the file matches it; any IOException, from loading
            // or from saving, ends in ERROR.
            cacheMap.save(file);
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.ixvomex.dalexapps.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
