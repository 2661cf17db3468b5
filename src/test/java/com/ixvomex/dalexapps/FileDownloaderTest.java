/*
 * Robolectric tests for FileDownloader against the loopback server. Each test builds request
 * intents and runs the service. It then checks the broadcast sequence, their extras, the Accept
 * headers the server received and what ended up in the downloads directory. Most tests run the
 * service synchronously through run. The cancel test instead sends several commands to one
 * controller, so its worker thread handles them in order while the test holds the slow response
 * open.
 */
package com.ixvomex.dalexapps;

import static android.os.Looper.getMainLooper;
import static com.ixvomex.dalexapps.DownloadTestSupport.BODY;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String X = "com.ixvomex.dalexapps.extra.";
    private Application app;
    private DownloadTestSupport.Server http;
    private DownloadTestSupport.Recorder rec;
    /**
     * App-private directory the downloads are written into. Tests count its files to see what was
     * left behind.
     */
    private File dir;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        http = new DownloadTestSupport.Server();
        rec = new DownloadTestSupport.Recorder(app, "com.ixvomex.dalexapps.FileDownloader.broadcast.",
            "DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR");
        dir = app.getDir("downloads", 0);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(rec);
        http.server.stop(0);
    }

    private Intent request(String path, String toPath) {
        Intent intent = new Intent(app, FileDownloader.class)
            .putExtra(X + "ACCEPT_HEADER", "audio/*")
            .putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(List.of("text/html")));
        // A null path leaves FROM_URI null instead of building a URL, which the invalid-parameters
        // test needs.
        return intent.putExtra(X + "FROM_URI", path == null ? null : http.url(path)).putExtra(X + "TO_PATH", toPath);
    }

    private void run(Intent intent) {
        // handleIntent runs the download on the test thread, and the idle then delivers the
        // broadcasts it queued.
        Robolectric.buildIntentService(FileDownloader.class, intent).create().handleIntent().destroy();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void downloadsIntoDirectoryUnderTheUrlsName() throws Exception {
        // TO_PATH names a directory here, so the file takes the URL's last segment, song.mp3.
        run(request("/music/song.mp3", dir.getPath()));

        File file = new File(dir, "song.mp3");
        // For this small body the sequence contains one PROGRESS, whose total and progress bytes
        // both equal BODY.length.
        assertEquals(List.of("DOWNLOADING", "PROGRESS", "DOWNLOADED"), rec.actions());
        assertEquals(file.getAbsolutePath(), rec.last("DOWNLOADED").getStringExtra(X + "TO_PATH"));
        assertEquals(BODY.length, rec.last("PROGRESS").getLongExtra(X + "TOTAL_BYTES", 0));
        assertEquals(BODY.length, rec.last("PROGRESS").getLongExtra(X + "PROGRESS_BYTES", 0));
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        // Exactly one request was made, and it carried the ACCEPT_HEADER extra.
        assertEquals(List.of("audio/*"), http.accepts);
    }

    @Test
    public void htmlOrHttpErrorEndsInErrorAndLeavesNoFile() {
        // The .html response is refused for its MIME type and /missing for its 404. Each error
        // message names its cause, and neither failure leaves a file.
        run(request("/page.html", dir + "/a.mp3"));
        run(request("/missing.mp3", dir + "/b.mp3"));

        assertEquals(List.of("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR"), rec.actions());
        assertTrue(rec.got.get(1).getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        assertTrue(rec.got.get(3).getStringExtra(X + "ERROR_MESSAGE").contains("404"));
        assertEquals(0, dir.list().length);
    }

    @Test
    public void missingUriOrPathIsAnInvalidParametersError() {
        // A missing FROM_URI or TO_PATH fails before any request, with the invalid-parameters
        // message.
        run(request(null, dir.getPath()));
        run(request("/song.mp3", null));

        assertEquals(List.of("ERROR", "ERROR"), rec.actions());
        for (Intent error : rec.got) {
            assertEquals(app.getString(R.string.error_invalid_parameters), error.getStringExtra(X + "ERROR_MESSAGE"));
        }
        assertEquals(0, http.accepts.size());
    }

    @Test
    public void existingFileIsKeptWithoutRequestWhenNotOverwriting() throws Exception {
        File file = new File(dir, "song.mp3");
        // A pre-existing one-byte file. Its length after the run shows whether it was replaced.
        Files.write(file.toPath(), new byte[] {7});

        // With OVERWRITE false, the existing file is reported as DOWNLOADED without contacting the
        // server.
        run(request("/song.mp3", file.getPath()).putExtra(X + "OVERWRITE", false));

        assertEquals(List.of("DOWNLOADED"), rec.actions());
        assertEquals(0, http.accepts.size());
        assertEquals(1, file.length());
    }

    @Test
    public void cancelEndsOnlyTheDownloadItNames() throws Exception {
        ServiceController<FileDownloader> downloader = Robolectric
            .buildService(FileDownloader.class, request("/slow.mp3", dir + "/slow.mp3")).create().startCommand(0, 1);
        assertTrue(http.started.await(5, java.util.concurrent.TimeUnit.SECONDS));
        // next is queued behind slow on the same worker.
        downloader.withIntent(request("/next.mp3", dir + "/next.mp3")).startCommand(0, 2);

        Intent cancel = new Intent("com.ixvomex.dalexapps.FileDownloader.action.CANCEL");
        // CANCEL names the download to end by its FROM_URI.
        downloader.withIntent(cancel.putExtra(X + "FROM_URI", http.url("/slow.mp3"))).startCommand(0, 3);
        http.release.countDown();
        DownloadTestSupport.idleWorker(downloader.get());
        // A CANCEL that comes after its download ended leaves the next download alone.
        downloader.withIntent(cancel.putExtra(X + "FROM_URI", http.url("/next.mp3"))).startCommand(0, 4);
        downloader.withIntent(request("/last.mp3", dir + "/last.mp3")).startCommand(0, 5);
        DownloadTestSupport.idleWorker(downloader.get());

        // Expected: slow is cancelled, and next and last complete.
        assertEquals(List.of("DOWNLOADING", "CANCELLED", "DOWNLOADING", "PROGRESS", "DOWNLOADED",
            "DOWNLOADING", "PROGRESS", "DOWNLOADED"), rec.actions());
        // The CANCELLED broadcast carries the URI of the download it ended.
        assertEquals(http.url("/slow.mp3"), rec.got.get(1).getStringExtra(X + "FROM_URI"));
        // The cancelled download's file is gone, leaving only the two completed ones.
        assertEquals(List.of("last.mp3", "next.mp3"), List.of(dir.list()).stream().sorted().toList());
        downloader.destroy();
    }
}
