/*
 * Runs on the IntentService worker thread, one request at a time. The named cache file is read
 * into a fresh AudioCacheMap, which is handed to AudioCacheService under the file name so the
 * other services can find it. The outcome then goes out as a local broadcast.
 */
package com.ixvomex.dalexapps;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads getFileStreamPath(FILENAME) into a new map and registers it under that name with
 * AudioCacheService. Answers LOADED, FILE_NOT_FOUND or ERROR with the request's extras, so
 * FILENAME and MERGE_AND_DELETE come back.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.ixvomex.dalexapps.extra.FILENAME");
        File file = getFileStreamPath(fileName);
        String action = "com.ixvomex.dalexapps.AudioCacheLoader.broadcast.LOADED";
        // A missing file skips both loading and registration and gets its own action, distinct
        // from ERROR.
        if (!file.exists()) {
            action = "com.ixvomex.dalexapps.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } else {
            try {
                // A map whose load throws never reaches registerCacheMap, so only a file read to
                // its end is registered.
                AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                cacheMap.load(file);
                AudioCacheService.registerCacheMap(fileName, cacheMap);
            } catch (IOException e) {
                e.printStackTrace();
                action = "com.ixvomex.dalexapps.AudioCacheLoader.broadcast.ERROR";
            }
        }
        Intent result = new Intent(action);
        // With this category set, only receivers whose filters list CATEGORY_DEFAULT get the
        // answer.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
