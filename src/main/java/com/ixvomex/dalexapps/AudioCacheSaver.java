/*
 * Runs on the IntentService worker thread, one request at a time. It finds the map
 * AudioCacheService holds for the file name, writes it out and broadcasts the outcome locally.
 */
package com.ixvomex.dalexapps;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to getFileStreamPath(FILENAME).
 * Answers SAVED or ERROR with the request's extras.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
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
        String fileName = intent.getStringExtra("com.ixvomex.dalexapps.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.findCacheMap(fileName);
        String action = "com.ixvomex.dalexapps.AudioCacheSaver.broadcast.SAVED";
        try {
            // A missing registration becomes an IOException, so it ends in ERROR by the same path
            // as a failed write.
            if (cacheMap == null) {
                throw new IOException("No cache registered for " + fileName);
            }
            // save holds the map's lock for the whole write, so setters on other threads wait and
            // the file is one consistent snapshot.
            cacheMap.save(getFileStreamPath(fileName));
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.ixvomex.dalexapps.AudioCacheSaver.broadcast.ERROR";
        }
        Intent result = new Intent(action);
        // Only receivers whose filters list CATEGORY_DEFAULT get the answer.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
