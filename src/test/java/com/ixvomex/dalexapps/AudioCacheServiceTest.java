/*
 * Robolectric tests for AudioCacheService against a loopback HTTP server. Each test binds the
 * service and drives it through intents or direct calls. It runs the IntentServices the service
 * starts with drain, then checks the recorded local broadcasts, the cache state, the files on disk
 * and the download notification. setUp creates a fresh server and recorder. tearDown destroys the
 * last bound service, unregisters the recorder and stops the server, so every test must call bind
 * at least once or tearDown fails on a null controller.
 */
package com.ixvomex.dalexapps;

import static android.os.Looper.getMainLooper;
import static com.ixvomex.dalexapps.DownloadTestSupport.BODY;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * These are the shared prefixes of the service's action and broadcast names and of every extra
     * key. Tests append the short names, as in A + "action.DOWNLOAD".
     */
    private static final String A = "com.ixvomex.dalexapps.AudioCache.", X = "com.ixvomex.dalexapps.extra.";
    private Application app;
    private DownloadTestSupport.Server http;
    private DownloadTestSupport.Recorder rec;
    /**
     * Holds the controller of the most recently bound instance. Each bind replaces it, and
     * tearDown destroys it.
     */
    private ServiceController<AudioCacheService> service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        http = new DownloadTestSupport.Server();
        // Registered for every broadcast the cache sends, so actions() lists them in arrival order
        // across all instances bound during a test.
        rec = new DownloadTestSupport.Recorder(app, A + "broadcast.", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
            "DELETED", "SAVED", "LOADED", "ERROR", "CANCELLED", "STATUS_CHANGE");
    }

    @After
    public void tearDown() {
        service.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(rec);
        http.server.stop(0);
    }

    /** A new service instance, bound as a client would; the one before it is destroyed. */
    @SuppressWarnings("unchecked")
    private AudioCacheService bind() {
        // The earlier instance is destroyed first so at most one is alive. Tests that rebind then
        // check what a new instance learns only from the saved file.
        if (service != null) {
            service.destroy();
        }
        service = Robolectric.buildService(AudioCacheService.class).create();
        // onBind's result is cast to ServiceBinder to reach the service object itself, so the
        // tests call its methods directly instead of through intents.
        return ((ServiceBinder<AudioCacheService>) service.get().onBind(new Intent(app, AudioCacheService.class))).getService();
    }

    /** Runs each IntentService the app started, as Android would, until none is left. */
    private void drain() {
        // Idling the main looper first delivers queued broadcasts, which can start more services.
        // The loop ends only after a pass finds nothing started, so services started by earlier
        // ones run too.
        for (Intent started; ; ) {
            shadowOf(getMainLooper()).idle();
            if ((started = shadowOf(app).getNextStartedService()) == null) {
                return;
            }
            runService(started);
        }
    }

    private void runService(Intent intent) {
        try {
            // The class is taken from the intent's component name, so one helper runs any
            // IntentService the app starts, not just one fixed type.
            Class<? extends IntentService> type = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
            // handleIntent runs onHandleIntent synchronously on the test thread, and destroy ends
            // that instance before the next one is built.
            Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null when no notification with this id is posted, which is how the tests tell
        // whether downloads are still pending.
        return shadowOf(manager).getNotification(R.id.audio_download_notification);
    }

    @Test
    public void downloadIntentCachesTheFileAndSendsTheAutoplayIntent() throws Exception {
        AudioCacheService cache = bind();
        String url = http.url("/song.mp3");
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);

        cache.onStartCommand(new Intent(A + "action.DOWNLOAD").putExtra(X + "FROM_URI", url)
            .putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play), 0, 1);
        drain();

        String path = cache.getFilePath(url);
        // Each state change is broadcast as STATUS_CHANGE just before its matching event, starting
        // with QUEUED.
        assertEquals(List.of("STATUS:QUEUED", "STATUS:DOWNLOADING", "DOWNLOADING", "STATUS:DOWNLOADED", "DOWNLOADED"), rec.actions());
        assertEquals(path, rec.last("DOWNLOADED").getStringExtra(X + "TO_PATH"));
        assertTrue(path.startsWith(app.getCacheDir().getPath()));
        assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(url).state);
        // The AUTOPLAY_INTENT PendingIntent from the extras was fired, and it is the first
        // non-local broadcast the shadow recorded.
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // A request for a URL already cached returns true and answers with ALREADY_IN_CACHE,
        // carrying the same path, instead of downloading again.
        assertTrue(cache.downloadFile(url));
        shadowOf(getMainLooper()).idle();
        assertEquals(path, rec.last("ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        // A DOWNLOAD intent without FROM_URI starts no service.
        cache.onStartCommand(new Intent(A + "action.DOWNLOAD"), 0, 2);
        assertNull(shadowOf(app).getNextStartedService());
        // Neither answer starts a download, so neither shows the download notification.
        assertNull(notification());
    }

    @Test
    public void progressNotificationStaysUntilTheLastDownloadEnds() {
        AudioCacheService cache = bind();
        cache.downloadFile(http.url("/one.mp3"));
        cache.downloadFile(http.url("/two.mp3"));
        // Two requests are queued, but only the first started intent is taken, so the second stays
        // pending while the first runs.
        Intent first = shadowOf(app).getNextStartedService();
        // The notification appears as soon as downloads are queued, before any of them runs.
        assertNotNull(notification());

        runService(first);
        shadowOf(getMainLooper()).idle();
        // After one of the two downloads ends, the notification remains, with a progress maximum
        // equal to BODY's length from the finished transfer.
        assertEquals(BODY.length, notification().extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        drain();
        // With the second download run as well, nothing is pending and the notification is
        // removed.
        assertNull(notification());
    }

    @Test
    public void cancelWhileQueuedOrDownloadingEndsCancelledAndTheNextDownloadRuns() throws Exception {
        AudioCacheService cache = bind();
        // Runs the same scenario twice: it cancels once while the slow download is still QUEUED
        // and once after it reached DOWNLOADING.
        for (CacheItem.CacheState at : new CacheItem.CacheState[] {CacheItem.CacheState.QUEUED, CacheItem.CacheState.DOWNLOADING}) {
            // Each pass needs a fresh server, because the previous server's started and release
            // latches have already counted down and cannot block again.
            http.server.stop(0);
            http = new DownloadTestSupport.Server();
            String url = http.url("/slow.mp3"), next = http.url("/next.mp3");
            cache.downloadFile(url);
            cache.downloadFile(next);
            // Started by hand: the controller's main-looper idle would race the worker's DOWNLOADING broadcast.
            ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
            // Only the first started intent, for the slow URL, goes to the downloader. The intent
            // for next is held back so it runs after the cancel.
            downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
            Intent queued = shadowOf(app).getNextStartedService();
            // started fires once the server has flushed the first 10 bytes, so the worker thread
            // is now inside the slow transfer.
            assertTrue(http.started.await(5, java.util.concurrent.TimeUnit.SECONDS));
            // Until the main looper idles, the worker's DOWNLOADING broadcast is undelivered and
            // the cache still reports QUEUED. That is what the first pass asserts.
            if (at == CacheItem.CacheState.DOWNLOADING) {
                shadowOf(getMainLooper()).idle();
            }
            assertEquals(at, cache.getCacheItem(url).state);

            cache.cancelDownload(url);
            Intent cancel = shadowOf(app).getNextStartedService();
            assertNotNull(cancel);
            // The cancel intent goes to the same downloader instance, whose worker is still busy
            // with the slow URL.
            downloader.withIntent(cancel).startCommand(0, 2);
            // Releasing the server lets the blocked transfer return. idleWorker then waits for the
            // worker thread and delivers its broadcasts.
            http.release.countDown();
            DownloadTestSupport.idleWorker(downloader.get());

            assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(url).state);
            assertFalse(cache.isCached(url));
            assertFalse(new File(cache.getFilePath(url)).exists());
            // The notification stays because next is still queued.
            assertNotNull(notification());

            downloader.withIntent(queued).startCommand(0, 3);
            DownloadTestSupport.idleWorker(downloader.get());
            assertTrue(cache.isCached(next));
            assertArrayEquals(BODY, Files.readAllBytes(new File(cache.getFilePath(next)).toPath()));
            // Once next has finished, nothing is pending, so the notification is gone.
            assertNull(notification());
            downloader.destroy();
        }
    }

    @Test
    public void deleteIntentRemovesTheCachedFile() throws Exception {
        AudioCacheService cache = bind();
        String url = http.url("/song.mp3");
        cache.downloadFile(url);
        drain();
        String path = cache.getFilePath(url);

        cache.onStartCommand(new Intent(A + "action.DELETE").putExtra(X + "FROM_URI", url), 0, 1);
        // Deletion finishes asynchronously, so the test polls until DELETED arrives.
        DownloadTestSupport.waitFor(() -> rec.last("DELETED") != null);

        assertEquals(path, rec.last("DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(url));
    }

    @Test
    public void savedCacheIsKnownToANewInstanceThatLoadsOrPreloadsIt() throws Exception {
        AudioCacheService cache = bind();
        String url = http.url("/song.mp3");
        // Names the cache file this instance loads from and saves to. Later instances reopen it by
        // the same name.
        cache.setCurrentFile("saved.cache");
        cache.downloadFile(url);
        drain();
        cache.onStartCommand(new Intent(A + "action.SAVE_CACHE"), 0, 1);
        drain();
        String path = cache.getFilePath(url);
        // Saved once when the last download ended, once more on request.
        assertEquals(2, rec.actions().stream().filter("SAVED"::equals).count());
        // A change made while a save runs is still unsaved once that save ends.
        cache.onStartCommand(new Intent(A + "action.SAVE_CACHE"), 0, 2);
        // The 5 ms pause gives the requested save a head start before the entry is changed.
        Thread.sleep(5);
        cache.setItemStatus(url, CacheItem.CacheState.READY);
        drain();
        // ONLY_IF_CHANGED still saves here, because the READY change made during the previous save
        // was left unsaved. That brings the count to 2 + 1 + 1 = 4.
        cache.onStartCommand(new Intent(A + "action.SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true), 0, 3);
        drain();
        assertEquals(4, rec.actions().stream().filter("SAVED"::equals).count());

        // A new process: nothing is registered, the file is all there is.
        AudioCacheService.registerCacheMap("saved.cache", null);
        cache = bind();
        cache.setCurrentFile("saved.cache");
        drain();
        assertEquals("saved.cache", rec.last("LOADED").getStringExtra(X + "FILENAME"));
        assertTrue(cache.isCached(url));
        assertEquals(path, cache.getFilePath(url));
        // An explicit LOAD_CACHE loads again, giving a second LOADED.
        cache.onStartCommand(new Intent(A + "action.LOAD_CACHE"), 0, 1);
        drain();
        assertEquals(2, rec.actions().stream().filter("LOADED"::equals).count());

        cache = bind();
        cache.setCurrentFile("other.cache");
        // Preloading reads another cache file into an instance whose current file is different.
        cache.preloadFile("saved.cache");
        drain();
        assertTrue(cache.isCached(url));
        // The test expects the preloaded file to be deleted from app storage, which happens
        // asynchronously, hence the polling.
        DownloadTestSupport.waitFor(() -> !app.getFileStreamPath("saved.cache").exists());
    }

    @Test
    public void downloadEndingAfterTheCacheFileChangedIsWrittenIntoTheRequestingFile() {
        AudioCacheService cache = bind();
        String url = http.url("/song.mp3");
        cache.setCurrentFile("first.cache");
        cache.downloadFile(url);
        // The file switches while the download is still pending. The finished entry must go to
        // first.cache, which requested it, not to the current second.cache.
        cache.setCurrentFile("second.cache");
        drain();
        assertNotNull(rec.last("DOWNLOADED"));
        // DOWNLOADED is still broadcast, but the current file, second.cache, does not list the
        // URL.
        assertFalse(cache.isCached(url));

        // Reloading first.cache from disk shows the entry was written there.
        AudioCacheService.registerCacheMap("first.cache", null);
        cache = bind();
        cache.setCurrentFile("first.cache");
        drain();
        assertTrue(cache.isCached(url));
    }
}
