/*
 * Keeps the audio download cache of the currently selected cache file in memory and coordinates
 * helper services that download audio and load, save and update cache files. Those services report
 * back through in-process local broadcasts, which four inner receivers registered in onCreate turn
 * into item state changes and AudioCache events. The active AudioCacheMap lives in cacheMap, tied
 * to currentFileName, while a static registry maps file names to maps and outlives both file
 * switches and this instance. download() hands work to FileDownloader and raises activeTasks while
 * in the foreground; each finished, cancelled or failed download counts it down, and at zero the
 * map is saved if it changed and the foreground ends. Change detection compares lastChangeTime
 * with the start time of the last successful save.
 */
package com.ixvomex.dalexapps;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a started service, driven by the actions in onStartCommand, and as a bound service
 * whose public methods clients call on the instance wrapped by onBind.
 */
public class AudioCacheService
    extends Service
    implements
        AudioCacheListener
{
    /**
     * Static registry of cache maps by file name, shared by every instance of the service and kept
     * after one is destroyed; it stays null until the first registerCacheMap call creates it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Each receiver field is null until onCreate creates and registers it, and is set back to null
     * in onDestroy after unregistering.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the cache file whose save is in flight, or empty; only saver results naming this
     * file are acted on, and startSaver will not start a second save for it.
     */
    private String savingFileName;
    /**
     * Cache file that cacheMap belongs to; empty means the map is not yet tied to any file, and
     * setCurrentFile then asks for a merge into the chosen file's map instead of saving it.
     */
    private String currentFileName = "";
    /**
     * File to load once the running save ends; the saver receiver starts its loader and clears it,
     * and startLoader clears it too when that same file's load starts directly.
     */
    private String queuedFileName = "";
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Cache file being loaded by startLoader, or empty; loader CANCELLED, ERROR and FILE_NOT_FOUND
     * results are matched against it, and a second start for the same file is skipped. Preloads
     * from preloadFile leave it untouched.
     */
    private String loadingFileName;
    /**
     * Wall-clock milliseconds, stamped by each map status change and by each applied load;
     * hasUnsavedChanges compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Advanced only by a successful save, and then to the saveStartTime of that save rather than
     * to the time it ended.
     */
    private long lastSaveTime;
    /**
     * Taken just before AudioCacheSaver is started, so changes made while the save runs are later
     * than it.
     */
    private long saveStartTime;
    /**
     * Number of downloads counted while in the foreground: raised once per download handed to
     * FileDownloader, lowered when a counted download ends in any way, clamped at zero. Reaching
     * zero saves changes and leaves the foreground.
     */
    private int activeTasks;
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and then reused, so every progress update modifies this
     * same builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Optional listener that gets each map status change after it has been broadcast; null means
     * nothing is forwarded.
     */
    private AudioCacheListener.StatusListener statusListener;
    /**
     * Keys whose downloads count toward activeTasks. It is set to null whenever it empties, so
     * every reader has to check for null first, as isPending does.
     */
    private Set<String> pendingDownloads;

    /**
     * Handles AudioCacheSaver results. SAVED, CANCELLED and ERROR are each ignored unless their
     * FILENAME extra equals savingFileName. A matching result is rebroadcast as an AudioCache
     * event and clears savingFileName, so the same file can be saved again. It then starts the
     * load of any queued file, so a file queued during a save is loaded only after that save has
     * ended.
     */
    public class AudioCacheSaverReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(
            Context context,
            Intent intent)
        {
            final String action = intent.getAction();

            if ("com.ixvomex.dalexapps.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.ixvomex.dalexapps.extra.FILENAME");
                if ((cacheFileName != null) && cacheFileName.equals(savingFileName)) {
                    // Only a successful save advances lastSaveTime, to when the save started, so
                    // a change made while it ran stays unsaved. After CANCELLED or ERROR,
                    // hasUnsavedChanges stays true and the next saveIfChanged retries.
                    lastSaveTime = saveStartTime;

                    // Broadcast SAVED
                    Intent intentCacheSaved = new Intent();
                    intentCacheSaved.setAction("com.ixvomex.dalexapps.AudioCache.broadcast.SAVED");
                    intentCacheSaved.addCategory(Intent.CATEGORY_DEFAULT);
                    intentCacheSaved.putExtra("com.ixvomex.dalexapps.extra.FILENAME", cacheFileName);
                    broadcastManager.sendBroadcast(intentCacheSaved);

                    // Update saving state
                    savingFileName = "";

                    // Open queued file, if has one
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.ixvomex.dalexapps.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.ixvomex.dalexapps.extra.FILENAME");
                if ((cacheFileName != null) && cacheFileName.equals(savingFileName)) {
                    // Broadcast CANCELLED
                    broadcastCancelled(cacheFileName);

                    // Update saving state
                    savingFileName = "";

                    // Open queued file, if has one
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.ixvomex.dalexapps.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.ixvomex.dalexapps.extra.FILENAME");
                if ((cacheFileName != null) && cacheFileName.equals(savingFileName)) {
                    // Broadcast ERROR
                    broadcastError();

                    // Update saving state
                    savingFileName = "";

                    // Open queued file, if has one
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. A result changes the in-memory map only if the download
     * was started for the current cache file, or if its URI is already a key of cacheMap. A
     * DOWNLOADED result for another cache file is also forwarded to AudioCacheUpdater. Terminal
     * results (DOWNLOADED, CANCELLED, ERROR) lower activeTasks only for downloads this service
     * counted.
     */
    public class FileDownloaderReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(
            Context context,
            Intent intent)
        {
            final String action = intent.getAction();
            final String cacheFileName = intent.getStringExtra(
                "com.ixvomex.dalexapps.extra.AUDIO_CACHE_FILENAME");
            // False when the extra is missing, or when it names another cache file, as happens
            // when currentFileName changed after download() recorded it in the request.
            final boolean isCurrentFile =
                (cacheFileName != null) && cacheFileName.equals(currentFileName);

            if ("com.ixvomex.dalexapps.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixvomex.dalexapps.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) &&
                    (isCurrentFile || cacheMap.containsKey(fromUri)))
                {
                    final String toPath = intent.getStringExtra("com.ixvomex.dalexapps.extra.TO_PATH");

                    // Update cache item
                    cacheMap.setStatus(
                        fromUri,
                        CacheItem.CacheState.DOWNLOADING);

                    // Keeps the key pending, so a repeated download() request for it returns early
                    // while this transfer runs; the set ignores a key added twice.
                    addPending(fromUri);

                    // Broadcast DOWNLOADING
                    broadcastDownloading(fromUri, toPath);
                }
            }

            if ("com.ixvomex.dalexapps.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixvomex.dalexapps.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    String toPath;

                    // This block and the forwarding block below can both run for one broadcast,
                    // when the download belongs to another cache file but its URI is also a key of
                    // the current map.
                    if (isCurrentFile || cacheMap.containsKey(fromUri)) {
                        toPath = intent.getStringExtra("com.ixvomex.dalexapps.extra.TO_PATH");

                        // Update cache item
                        cacheMap.setCached(
                            fromUri,
                            true);

                        cacheMap.setStatus(
                            fromUri,
                            CacheItem.CacheState.DOWNLOADED);

                        // The autoplay PendingIntent is fired only on a successful download; one
                        // that has been cancelled is skipped without error.
                        boolean auto = intent.getBooleanExtra("com.ixvomex.dalexapps.extra.AUTOPLAY", false);
                        if (auto) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.ixvomex.dalexapps.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }

                        // Has to be read before the key is removed from pendingDownloads just
                        // below; otherwise a download recorded against a non-current file would
                        // never lower activeTasks.
                        boolean foregroundActive = isCurrentFile || isPending(fromUri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Broadcast DOWNLOADED
                        broadcastDownloaded(fromUri, toPath);

                        // Example: two downloads started bring activeTasks to 2. The first
                        // DOWNLOADED lowers it to 1 and keeps the foreground. The second reaches
                        // 0, saves the map if changed and calls stopForeground(true), which also
                        // removes the notification.
                        if (foregroundActive) {
                            --activeTasks;
                            if (activeTasks <= 0) {
                                activeTasks = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // For a download recorded against another cache file, AudioCacheUpdater is
                    // started with SET_DOWNLOADED, the URI and the saved path for that file. Its
                    // answer arrives in AudioCacheUpdaterReceiver, which counts the download down
                    // only if the key is still pending.
                    if (!isCurrentFile) {
                        toPath = intent.getStringExtra("com.ixvomex.dalexapps.extra.TO_PATH");
                        // Nothing is forwarded unless the cache file name, the URI and the target
                        // path are all non-empty.
                        if ((cacheFileName != null) && !cacheFileName.isEmpty() &&
                            (fromUri != null) && !fromUri.isEmpty() &&
                            (toPath != null) && !toPath.isEmpty())
                        {
                            Intent intentUpdate = new Intent(
                                "com.ixvomex.dalexapps.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every extra of the downloader broadcast, AUTOPLAY and
                                // AUTOPLAY_INTENT included, before the updater-specific extras are
                                // added.
                                intentUpdate.putExtras(intent.getExtras());
                            }
                            intentUpdate.putExtra("com.ixvomex.dalexapps.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            intentUpdate.putExtra("com.ixvomex.dalexapps.extra.KEY", fromUri);
                            intentUpdate.putExtra("com.ixvomex.dalexapps.extra.PATH", toPath);

                            // ContextCompat starts it as a foreground service on Android O and
                            // later, and with a plain startService before that.
                            ContextCompat.startForegroundService(AudioCacheService.this, intentUpdate);
                        }
                    }
                }
            }

            if ("com.ixvomex.dalexapps.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixvomex.dalexapps.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) &&
                    (isCurrentFile || cacheMap.containsKey(fromUri)))
                {
                    long done = intent.getLongExtra("com.ixvomex.dalexapps.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.ixvomex.dalexapps.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.ixvomex.dalexapps.extra.TO_PATH");

                    String fileName = "";

                    // Shows only the last path segment: "/data/cache/a.mp3" gives "a.mp3". A path
                    // without '/' falls back to the last '\\', and with neither separator the
                    // whole path is shown.
                    if (toPath != null) {
                        int i = toPath.lastIndexOf('/');
                        if (i < 0) {
                            i = toPath.lastIndexOf('\\');
                        }
                        if (i >= 0) {
                            fileName = toPath.substring(i + 1);
                        } else {
                            fileName = toPath;
                        }
                    }

                    // Byte counts are narrowed to int for setProgress. Posting under the
                    // foreground notification's id replaces that notification instead of adding a
                    // second one.
                    Notification notification = getNotificationBuilder()
                        .setContentText(fileName)
                        .setProgress((int) total, (int) done, false)
                        .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.ixvomex.dalexapps.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixvomex.dalexapps.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) &&
                    (isCurrentFile || cacheMap.containsKey(fromUri)))
                {
                    // Update cache item
                    cacheMap.setStatus(
                        fromUri,
                        CacheItem.CacheState.CANCELLED);

                    // The status is updated either way, but only a download this service counted
                    // (current file or still pending) lowers activeTasks.
                    if (isCurrentFile || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeTasks;
                        if (activeTasks <= 0) {
                            activeTasks = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.ixvomex.dalexapps.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixvomex.dalexapps.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) &&
                    (isCurrentFile || cacheMap.containsKey(fromUri)))
                {
                    // Update cache item
                    cacheMap.setStatus(
                        fromUri,
                        CacheItem.CacheState.ERROR);

                    // A non-empty downloader message is rebroadcast in the FILE extra of an
                    // AudioCache ERROR; without one, broadcastError sends an ERROR whose FILE
                    // extra is empty.
                    String errorMessage =
                        intent.getStringExtra("com.ixvomex.dalexapps.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // Broadcast ERROR
                        Intent intentError = new Intent();
                        intentError.setAction("com.ixvomex.dalexapps.AudioCache.broadcast.ERROR");
                        intentError.addCategory(Intent.CATEGORY_DEFAULT);
                        intentError.putExtra("com.ixvomex.dalexapps.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(intentError);
                    } else {
                        broadcastError();
                    }

                    if (isCurrentFile || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeTasks;
                        if (activeTasks <= 0) {
                            activeTasks = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. Broadcasts with MERGE_AND_DELETE set are treated as
     * preload results, the flag preloadFile puts on its loader request. All other results answer
     * startLoader and are matched against currentFileName or loadingFileName.
     */
    public class AudioCacheLoaderReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(
            Context context,
            Intent intent)
        {
            final String action = intent.getAction();

            if ("com.ixvomex.dalexapps.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.ixvomex.dalexapps.extra.FILENAME");

                if (cacheFileName != null && cacheFileName.length() > 0) {

                    boolean preload = intent.getBooleanExtra("com.ixvomex.dalexapps.extra.MERGE_AND_DELETE", false);
                    if (preload) {
                        // A preloaded file is folded into the current map and its file deleted.
                        // LOADED is broadcast only when a registered map was found for it.
                        // Stamping lastChangeTime makes the merged map count as unsaved.
                        if (mergeAndDelete(cacheFileName)) {
                            lastChangeTime = System.currentTimeMillis();

                            // Broadcast LOADED
                            broadcastLoaded(cacheFileName);
                        }
                    } else if (cacheFileName.equals(currentFileName)) {
                        // A LOADED for a file that is no longer current is ignored, so a stale
                        // load cannot replace cacheMap. Otherwise the registered map of the loaded
                        // file becomes current, with merge called on it using the map in use until
                        // now.
                        switchCache(cacheFileName, true);

                        if (cacheFileName.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        // Marks the result changed, so the merged map is written at the next
                        // saveIfChanged.
                        lastChangeTime = System.currentTimeMillis();

                        // Broadcast LOADED
                        broadcastLoaded(cacheFileName);

                        // Update loading state
                        loadingFileName = "";
                    }
                }
            } else if ("com.ixvomex.dalexapps.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.ixvomex.dalexapps.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(loadingFileName)) {
                    // Broadcast CANCELLED
                    broadcastCancelled(cacheFileName);

                    // Update loading state
                    loadingFileName = "";
                }
            } else if ("com.ixvomex.dalexapps.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.ixvomex.dalexapps.extra.FILENAME");

                // Preload errors are dropped without any broadcast; only an error for the load in
                // progress is reported.
                boolean preload = intent.getBooleanExtra("com.ixvomex.dalexapps.extra.MERGE_AND_DELETE", false);
                if (!preload) {
                    if (cacheFileName != null && cacheFileName.equals(loadingFileName)) {
                        // Broadcast ERROR
                        broadcastError();

                        // Update loading state
                        loadingFileName = "";
                    }
                }
            } else if ("com.ixvomex.dalexapps.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileNotFoundFileName = intent.getStringExtra("com.ixvomex.dalexapps.extra.FILENAME");

                boolean preload = intent.getBooleanExtra("com.ixvomex.dalexapps.extra.MERGE_AND_DELETE", false);
                // A missing preload file is flagged in preferences, so preloadFile skips it while
                // the flag is set. A missing file requested through startLoader is reported as a
                // generic ERROR instead.
                if (preload) {
                    markNotFound(AudioCacheService.this, fileNotFoundFileName);
                } else {
                    if (fileNotFoundFileName != null && fileNotFoundFileName.equals(loadingFileName)) {
                        // Broadcast ERROR
                        broadcastError();

                        // Update loading state
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads forwarded by FileDownloaderReceiver. SAVED
     * fires autoplay and always broadcasts DOWNLOADED. Each of the three results lowers
     * activeTasks only while the key is still pending, so a download that FileDownloaderReceiver
     * already counted down is not counted twice.
     */
    public class AudioCacheUpdaterReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(
            Context context,
            Intent intent)
        {
            final String action = intent.getAction();

            if ("com.ixvomex.dalexapps.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.ixvomex.dalexapps.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.ixvomex.dalexapps.extra.PATH");

                    boolean auto = intent.getBooleanExtra("com.ixvomex.dalexapps.extra.AUTOPLAY", false);
                    if (auto) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.ixvomex.dalexapps.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }

                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Broadcast DOWNLOADED
                        broadcastDownloaded(key, path);

                        --activeTasks;
                        if (activeTasks <= 0) {
                            activeTasks = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Broadcast DOWNLOADED
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.ixvomex.dalexapps.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.ixvomex.dalexapps.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeTasks;
                        if (activeTasks <= 0) {
                            activeTasks = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.ixvomex.dalexapps.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.ixvomex.dalexapps.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeTasks;
                        if (activeTasks <= 0) {
                            activeTasks = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Assigned in onCreate. Every event this service sends or receives goes through it, so the
     * broadcasts stay inside the app process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Size argument passed to every AudioCacheMap this class creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this same instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Called once per download handed to FileDownloader. Later calls re-post the same notification
     * id, so only one foreground notification exists however many downloads run.
     */
    private void startForegroundNotification(Notification notification) {
        ++activeTasks;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty name is ignored; a null map removes the entry for that name. The registry is
     * created on the first registration.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(fileName, cacheMap);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap findCacheMap(String fileName) {
        AudioCacheMap map = null;
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps != null) {
                map = cacheMaps.get(fileName);
            }
        }
        return map;
    }

    /**
     * Flags a cache file as missing under the key "notfound_" plus its name, which preloadFile
     * reads back; apply() writes the change to disk asynchronously.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                "AudioCacheService",
                Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the name, then records the name and start time before starting
     * AudioCacheSaver. A request for the file already being saved is dropped. A request for a
     * different file replaces savingFileName, so results of the earlier save stop matching.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0 && cacheMap != null) {
            if (!fileName.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCacheMap(fileName, cacheMap);
                intent.putExtra("com.ixvomex.dalexapps.extra.FILENAME", fileName);
                savingFileName = fileName;
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Makes the map registered under fileName current. If none is registered, a fresh empty map is
     * created, registered and a load of the file is requested. If one is registered, this
     * service's listeners are attached to it and, when merge is true and it differs from the
     * current map, merge is called on it with the current map. Either way currentFileName becomes
     * fileName.
     */
    private void switchCache(String fileName, boolean merge) {
        AudioCacheMap cacheMap = findCacheMap(fileName);
        if (cacheMap == null) {
            this.cacheMap = new AudioCacheMap(
                AudioCacheService.defaultCacheSize(),
                mapDeleteListener);
            this.cacheMap.statusListener = mapStatusListener;
            registerCacheMap(fileName, this.cacheMap);

            startLoader(fileName);
        } else {
            cacheMap.deleteListener = mapDeleteListener;
            cacheMap.statusListener = mapStatusListener;

            if (merge) {
                if ((this.cacheMap != null) && (cacheMap != this.cacheMap)) {
                    cacheMap.merge(this.cacheMap);
                }
            }

            this.cacheMap = cacheMap;
        }

        currentFileName = fileName;
    }

    /**
     * Saves under currentFileName only when something changed since the start of the last
     * successful save; startSaver ignores the call while currentFileName is empty.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(
                currentFileName,
                cacheMap);
        }
    }

    /**
     * Saves the current map under the given name even when nothing changed; the name need not be
     * currentFileName.
     */
    private void saveCache(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * Sent instead of starting a download when the item is cached and its file exists.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        // Broadcast ALREADY_IN_CACHE
        Intent intent = new Intent();
        intent.setAction("com.ixvomex.dalexapps.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixvomex.dalexapps.extra.FROM_URI", key);
        intent.putExtra("com.ixvomex.dalexapps.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Creates the set on demand; adding a key already present leaves it unchanged.
     */
    private void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    /**
     * False when no set exists, when the key is null, or when the key is not in the set.
     */
    final boolean isPending(String key) {
        return (pendingDownloads != null) && (key != null) && pendingDownloads.contains(key);
    }

    /**
     * Example: a change at 1000 ms, then a save started at 1500 that succeeds, then a change at
     * 1600. This leaves lastSaveTime 1500 below lastChangeTime 1600, so this stays true; with no
     * change after 1500 it is false. Both start at 0, so a fresh instance with no changes has
     * nothing unsaved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once for the "audio_cache" channel that onCreate creates. It is ongoing and alerts
     * only once, so progress updates stay silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").
                setContentTitle(getString(R.string.status_downloading)).
                setCategory(Notification.CATEGORY_SERVICE).
                setSmallIcon(android.R.drawable.stat_sys_download).
                setTicker("").
                setOnlyAlertOnce(true).
                setOngoing(true).
                setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Merge is called on the other file's registered map with the current map, and that map
     * becomes cacheMap under currentFileName. The other file is then deleted from app storage in
     * the background, flagged not found and dropped from the registry. Returns false and changes
     * nothing for an empty name, the current name, or a name with no registered map.
     */
    private boolean mergeAndDelete(String cacheFileName) {
        if (cacheFileName != null && cacheFileName.length() > 0 && !cacheFileName.equals(currentFileName)) {
            AudioCacheMap otherCacheMap = findCacheMap(cacheFileName);

            if (otherCacheMap != null) {
                if (otherCacheMap != null) {
                    otherCacheMap.deleteListener = mapDeleteListener;
                    otherCacheMap.statusListener = mapStatusListener;

                    if ((otherCacheMap != cacheMap) &&
                        (cacheMap != null))
                    {
                        otherCacheMap.merge(cacheMap);
                    }

                    cacheMap = otherCacheMap;

                    registerCacheMap(currentFileName, cacheMap);
                }

                // getFileStreamPath resolves the name inside the app's private files directory;
                // the deletion outcome is not checked.
                File file = getFileStreamPath(cacheFileName);
                String path = file.getAbsolutePath();
                if (file.exists()) {
                    FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onFileDeleted(
                            boolean deleted)
                        {
                        }
                    });

                    fileDeleter.execute(path);
                }

                // Flagging stops preloadFile from requesting the deleted file again.
                markNotFound(this, cacheFileName);

                if (cacheFileName != null && cacheFileName.length() > 0) {
                    if (cacheMaps != null) {
                        cacheMaps.remove(cacheFileName);
                    }
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Requests an AudioCacheLoader run unless this file is already loading. It clears
     * queuedFileName when that names the same file, since the queued request is now being served.
     */
    final void startLoader(String cacheFileName) {
        if (cacheFileName != null && cacheFileName.length() > 0) {
            if (!cacheFileName.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.ixvomex.dalexapps.extra.FILENAME", cacheFileName);
                loadingFileName = cacheFileName;

                startService(intent);

                // Anulate request
                if (cacheFileName.equals(queuedFileName)) {
                    queuedFileName = "";
                }
            }
        }
    }

    /**
     * Turns deletions reported by an AudioCacheMap into DELETED or ERROR broadcasts. It is
     * declared above the cacheMap field because that field's initializer passes it, and instance
     * fields are initialized in declaration order.
     */
    private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onItemDeleted(
            String key,
            String path,
            boolean deleted)
        {
            if (deleted) {
                // Broadcast DELETED
                broadcastDeleted(key, path);
            } else {
                // Broadcast ERROR
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Initial map, not tied to any file while currentFileName is empty. Its status listener is
     * attached in onCreate, because mapStatusListener is declared below and is still null at this
     * point.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), mapDeleteListener);

    /**
     * Each status change in a map holding this listener stamps lastChangeTime, which marks the map
     * unsaved. It then broadcasts STATUS_CHANGE with the state name and the key, and forwards the
     * change to statusListener if one is set.
     */
    private AudioCacheListener.StatusListener mapStatusListener = new AudioCacheListener.StatusListener() {
        @Override
        public void onStatusChanged(
            String key,
            CacheItem.CacheState state)
        {
            lastChangeTime = System.currentTimeMillis();

            // Broadcast STATUS_CHANGE
            Intent intent = new Intent();
            intent.setAction("com.ixvomex.dalexapps.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.ixvomex.dalexapps.extra.STATUS", state.name());
            intent.putExtra("com.ixvomex.dalexapps.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            if (statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Generic error with an empty FILE extra, used when no detail is known. Like the other helpers
     * it adds CATEGORY_DEFAULT, so only receivers whose filters list that category match.
     */
    final void broadcastError() {
        // Broadcast ERROR
        Intent intent = new Intent();
        intent.setAction("com.ixvomex.dalexapps.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixvomex.dalexapps.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error carrying a message and the affected key; the calls here use it for failed file
     * deletions.
     */
    final void broadcastErrorMessage(String key, String message) {
        // Broadcast ERROR
        Intent intent = new Intent();
        intent.setAction("com.ixvomex.dalexapps.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixvomex.dalexapps.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.ixvomex.dalexapps.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        // Broadcast LOADED
        Intent intent = new Intent();
        intent.setAction("com.ixvomex.dalexapps.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixvomex.dalexapps.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        // Broadcast CANCELLED
        Intent intent = new Intent();
        intent.setAction("com.ixvomex.dalexapps.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixvomex.dalexapps.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        // Broadcast DELETED
        Intent intent = new Intent();
        intent.setAction("com.ixvomex.dalexapps.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixvomex.dalexapps.extra.FROM_URI", key);
        intent.putExtra("com.ixvomex.dalexapps.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for a completed download from both FileDownloaderReceiver and
     * AudioCacheUpdaterReceiver.
     */
    final void broadcastDownloaded(String key, String path) {
        // Broadcast DOWNLOADED
        Intent intent = new Intent();
        intent.setAction("com.ixvomex.dalexapps.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixvomex.dalexapps.extra.FROM_URI", key);
        intent.putExtra("com.ixvomex.dalexapps.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String key, String path) {
        // Broadcast DOWNLOADING
        Intent intent = new Intent();
        intent.setAction("com.ixvomex.dalexapps.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixvomex.dalexapps.extra.FROM_URI", key);
        intent.putExtra("com.ixvomex.dalexapps.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, before the map check below and before any download can query NetworkUtils.
        NetworkUtils.context = getApplicationContext();
        AudioCacheMap.context = getApplicationContext();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android O and later the channel has to exist before any notification is posted on
        // "audio_cache". It has low importance, is hidden on the lock screen and shows no badge,
        // lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create a Notification Channel
            final NotificationChannel channel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has already created a map; it is replaced only if it is null or
        // the shared EMPTY map. The status listener that could not be attached at initialization
        // is attached here.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), mapDeleteListener);
        }
        cacheMap.statusListener = mapStatusListener;

        // Each receiver is created and registered only while its field is null, with a filter that
        // lists CATEGORY_DEFAULT.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixvomex.dalexapps.FileDownloader.broadcast.DOWNLOADED");

            filter.addAction("com.ixvomex.dalexapps.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ixvomex.dalexapps.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ixvomex.dalexapps.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ixvomex.dalexapps.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(
                    downloaderReceiver,
                    filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixvomex.dalexapps.AudioCacheSaver.broadcast.SAVED");

            filter.addAction("com.ixvomex.dalexapps.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ixvomex.dalexapps.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(
                    saverReceiver,
                    filter);

                // Clearing the in-flight name at registration means no earlier save blocks the
                // first one.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixvomex.dalexapps.AudioCacheLoader.broadcast.LOADED");

            filter.addAction("com.ixvomex.dalexapps.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ixvomex.dalexapps.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ixvomex.dalexapps.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(
                    loaderReceiver,
                    filter);

                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixvomex.dalexapps.AudioCacheUpdater.broadcast.SAVED");

            filter.addAction("com.ixvomex.dalexapps.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ixvomex.dalexapps.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(
                    updaterReceiver,
                    filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no result changes state while the instance is torn
        // down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // This last save starts after the saver receiver is gone, so its result never reaches this
        // instance. startSaver has already registered the map under currentFileName in the static
        // registry.
        saveIfChanged();

        // Detaching the listeners stops a map that stays in the registry from calling back into
        // this destroyed instance.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(
        Intent intent,
        int flags,
        int startId)
    {
        // Every start intent has to carry an action, since action.equals is called on it. START
        // and SET_ITEM only keep the service started.
        final String action = intent.getAction();

        if (action.equals("com.ixvomex.dalexapps.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.ixvomex.dalexapps.AudioCache.action.SAVE_CACHE")) {
            // An empty FILENAME falls back to currentFileName; if both are empty, startSaver
            // ignores the request.
            String fileName = intent.getStringExtra("com.ixvomex.dalexapps.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) &&
                (currentFileName != null && currentFileName.length() > 0))
            {
                fileName = currentFileName;
            }

            // With ONLY_IF_CHANGED the save runs only when hasUnsavedChanges is true; without it,
            // it always runs.
            final boolean ifChanged = intent.getBooleanExtra("com.ixvomex.dalexapps.extra.ONLY_IF_CHANGED", false);

            if (!ifChanged || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.ixvomex.dalexapps.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.ixvomex.dalexapps.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) &&
                (currentFileName != null && currentFileName.length() > 0))
            {
                fileName = currentFileName;
            }

            // startLoader ignores an empty name and a file that is already loading.
            startLoader(fileName);
        } else if (action.equals("com.ixvomex.dalexapps.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.ixvomex.dalexapps.AudioCache.action.DOWNLOAD")) {

            download(
                intent.getStringExtra("com.ixvomex.dalexapps.extra.FROM_URI"),
                intent.getBooleanExtra("com.ixvomex.dalexapps.extra.OVERWRITE", false),
                intent.getBooleanExtra("com.ixvomex.dalexapps.extra.AUTOPLAY", false),
                intent.getParcelableExtra("com.ixvomex.dalexapps.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.ixvomex.dalexapps.AudioCache.action.DELETE")) {
            deleteCachedFile(
                intent.getStringExtra("com.ixvomex.dalexapps.extra.FROM_URI"));
        }

        // After killing the service the system does not restart it on its own; only new start
        // requests create it again.
        return START_NOT_STICKY;
    }

    /**
     * Direct setters for bound clients. Each does nothing once cacheMap is null, as it is after
     * onDestroy.
     */
    public final void setItemProgress(String key, int percent) {
        if (cacheMap != null) {
            cacheMap.setProgress(
                key,
                percent);
        }
    }

    public final void setItemStatus(String key, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setStatus(
                key,
                state);
        }
    }

    public final void setItemStatusWithSize(String key, int size, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setStatusWithSize(
                key,
                size,
                state);
        }
    }

    /**
     * Pinning is stored as the item's cached flag.
     */
    public final void setItemPinned(String key, boolean pinned) {
        if (cacheMap != null) {
            cacheMap.setCached(
                key,
                pinned);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(
        Intent intent)
    {
        // Have onRebind() called when clients bind again
        return true;
    }

    // AudioCacheService methods

    public final void setCurrentFile(String fileName) {
        // A null name throws and an empty name does nothing. If a file was current, its map is
        // registered and saved before the new file's map replaces it without merging. If no file
        // was current, a merge is requested instead. Example: from "" a call for "a" merges; a
        // later call for "b" saves "a" and switches unmerged.
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }

                // Save current cache
                if ((currentFileName != null) && (currentFileName.length() > 0)) {
                    registerCacheMap(
                        currentFileName,
                        cacheMap);
                    saveCache(currentFileName);
                } else {
                    switchCache(fileName, true);
                    return;
                }
            }

            // Reached when cacheMap is null, or after the previous file's save has been started.
            switchCache(fileName, false);
        }
    }

    /**
     * Requests a background load flagged MERGE_AND_DELETE, so a successful LOADED folds that file
     * into the current map and deletes it. Files flagged not found and the current file are
     * skipped. loadingFileName is not set. A null name throws.
     */
    public final void preloadFile(String fileName) {
        if (fileName.length() > 0) {
            boolean missing = false;
            if (fileName.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(
                    "AudioCacheService",
                    Context.MODE_PRIVATE);
                if (prefs != null) {
                    missing = prefs.getBoolean("notfound_" + fileName, false);
                }
            }
            if (!missing) {
                if (!fileName.equals(currentFileName)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.ixvomex.dalexapps.extra.FILENAME", fileName);
                    intent.putExtra("com.ixvomex.dalexapps.extra.MERGE_AND_DELETE", true);

                    startService(intent);
                }
            }
        }
    }

    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        // A pending key counts as started, so a repeated request neither restarts the transfer nor
        // raises activeTasks again.
        if (isPending(key)) {
            return true;
        }

        if (cacheMap == null ||
            key == null ||
            key.length() <= 0)
        {
            return false;
        }

        // Without overwrite, a cached item whose file still exists is set READY and reported
        // ALREADY_IN_CACHE. If the file has gone, it is downloaded again.
        if (!overwrite) {
            boolean isCached = cacheMap.isCached(key);

            if (isCached) {
                String path = cacheMap.getFilePath(key);
                File file = new File(path);
                if (file.exists()) {
                    cacheMap.setStatus(
                        key,
                        CacheItem.CacheState.READY);

                    broadcastAlreadyInCache(key, path);

                    return true;
                }
            }
        }

        // Without a network nothing is queued, no status changes and false is returned.
        if (NetworkUtils.isAvailable()) {
            cacheMap.setStatus(
                key,
                CacheItem.CacheState.QUEUED);

            // The cache directory is created if missing, and the item gets its file name before
            // TO_PATH is read back from the map.
            File cacheDir = new File(cacheMap.getDirectory());
            cacheDir.mkdirs();

            cacheMap.setFileName(
                key,
                cacheMap.makeFileName(key));

            // Start FileDownloader
            Intent intent = new Intent(this, FileDownloader.class);

            intent.putExtra("com.ixvomex.dalexapps.extra.FROM_URI", key);
            intent.putExtra("com.ixvomex.dalexapps.extra.TO_PATH", cacheMap.getFilePath(key));
            intent.putExtra("com.ixvomex.dalexapps.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.ixvomex.dalexapps.extra.AUTOPLAY", autoplay);
            // Records the cache file current now, so result handlers can tell whether
            // currentFileName changed before the download ended.
            intent.putExtra("com.ixvomex.dalexapps.extra.AUDIO_CACHE_FILENAME", currentFileName);
            intent.putExtra("com.ixvomex.dalexapps.extra.TIMESTAMP", System.currentTimeMillis());
            if (pendingIntent != null) {
                intent.putExtra("com.ixvomex.dalexapps.extra.AUTOPLAY_INTENT", pendingIntent);
            }

            // The downloader always gets OVERWRITE false; the overwrite argument only decides
            // whether the cache check above runs.
            intent.putExtra("com.ixvomex.dalexapps.extra.OVERWRITE", false);

            ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
            unacceptableMimeTypes.add("text/html");

            intent.putStringArrayListExtra("com.ixvomex.dalexapps.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

            // Only a download handed to FileDownloader raises activeTasks and puts the service in
            // the foreground.
            Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
            startForegroundNotification(notification);

            startService(intent);

            // Pending from here on, so this download lowers activeTasks when it ends even if its
            // cache file is no longer current by then.
            addPending(key);

            return true;
        }

        return false;
    }

    /**
     * Plain download: no overwrite, no autoplay and no PendingIntent.
     */
    public final boolean downloadFile(String key) {
        return download(key, false, false, null);
    }

    public final void cancelDownload(String key) {
        if (cacheMap == null ||
            key == null ||
            key.length() <= 0)
        {
            return;
        }

        // Only QUEUED or DOWNLOADING items are cancelled. The CANCELLED broadcast, when it
        // arrives, is handled by FileDownloaderReceiver, which updates the status and the
        // foreground count.
        CacheItem.CacheState state = cacheMap.getState(key);
        if ((state == CacheItem.CacheState.QUEUED) ||
            (state == CacheItem.CacheState.DOWNLOADING))
        {
            Intent intent = new Intent("com.ixvomex.dalexapps.FileDownloader.action.CANCEL", null,
                getApplicationContext(), FileDownloader.class);

            intent.putExtra("com.ixvomex.dalexapps.extra.FROM_URI", key);
            intent.putExtra("com.ixvomex.dalexapps.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.ixvomex.dalexapps.extra.AUDIO_CACHE_FILENAME", currentFileName);

            startService(intent);
        }
    }

    /**
     * Returns false with no map, an empty key, no network, or an uncached item; an item without a
     * path returns true unchanged. An existing file is deleted in the background, and only a
     * successful delete clears the item, sets it READY and broadcasts DELETED. A missing file is
     * cleared at once, with no broadcast.
     */
    public final boolean deleteCachedFile(final String key) {
        if (cacheMap == null ||
            key == null ||
            key.length() <= 0)
        {
            return false;
        }

        if (NetworkUtils.isAvailable()) {
            boolean isCached = cacheMap.isCached(key);
            if (isCached) {
                final String path = cacheMap.getFilePath(key);
                if ((path == null) || (path.length() <= 0)) {
                    return true;
                }
                File file = new File(path);
                if (file.exists()) {
                    FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onFileDeleted(
                            boolean deleted)
                        {
                            if (deleted) {
                                cacheMap.setCached(
                                    key,
                                    false);
                                cacheMap.setStatus(
                                    key,
                                    CacheItem.CacheState.READY);

                                // Broadcast DELETED
                                broadcastDeleted(key, path);
                            } else {
                                // Broadcast ERROR
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });

                    fileDeleter.execute(path);
                } else {
                    cacheMap.setCached(
                        key,
                        false);
                    cacheMap.setStatus(
                        key,
                        CacheItem.CacheState.READY);
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Falls back to CacheItem.empty() when there is no map, such as after onDestroy.
     */
    public final CacheItem getCacheItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * True whenever the key is present in the map at all, whatever its state or cached flag.
     */
    public final boolean isDownloaded(String key) {
        if (cacheMap != null) {
            return cacheMap.containsKey(key);
        }
        return false;
    }

    public final boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    /**
     * These getters return an empty string when there is no map, just as the boolean checks above
     * return false.
     */
    public final String getFilePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(key);
        }
        return "";
    }

    public final String getFileName(String key) {
        if (cacheMap != null) {
            return cacheMap.getFileName(key);
        }
        return "";
    }

    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }
}
