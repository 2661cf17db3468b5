/*
 * Shared fixtures for the download tests. The loopback HttpServer picks its response from the path
 * prefix, and the receiver records local broadcasts in arrival order. Two helpers idle Robolectric
 * loopers, so work posted from background threads or from an IntentService's own thread is
 * finished before assertions run.
 */
package com.ixvomex.dalexapps;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** A loopback HTTP server and a local-broadcast recorder for the download tests. */
final class DownloadTestSupport {
    /**
     * Body served for every path except /missing. Tests compare downloaded files byte for byte
     * against it.
     */
    static final byte[] BODY = "ID3 not really an mp3, but bytes all the same".getBytes();

    /** Serves BODY as audio/mpeg; *.html as text/html; /missing* as 404; /slow* stops after 10 bytes until release. */
    static final class Server {
        final HttpServer server;
        /**
         * Holds the Accept header of each request in arrival order, or the string "null" when
         * absent. The list is concurrent because the server fills it on its own thread.
         */
        final List<String> accepts = new CopyOnWriteArrayList<>();
        /**
         * started counts down after the first bytes are flushed, and release lets a /slow response
         * finish. Each fires once, so one server supports only one slow download.
         */
        final CountDownLatch started = new CountDownLatch(1), release = new CountDownLatch(1);

        Server() throws IOException {
            // Port 0 lets the system pick a free port, which url reads back.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", ex -> {
                accepts.add(String.valueOf(ex.getRequestHeaders().getFirst("Accept")));
                String p = ex.getRequestURI().getPath();
                ex.getResponseHeaders().set("Content-Type", p.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
                // A length of -1 sends a 404 with no body. Other paths declare the full BODY
                // length even when /slow pauses partway.
                ex.sendResponseHeaders(p.startsWith("/missing") ? 404 : 200, p.startsWith("/missing") ? -1 : BODY.length);
                try (OutputStream out = ex.getResponseBody()) {
                    int n = p.startsWith("/missing") ? 0 : p.startsWith("/slow") ? 10 : BODY.length;
                    out.write(BODY, 0, n);
                    out.flush();
                    started.countDown();
                    // If release is not counted down within five seconds, the response ends after
                    // 10 bytes, short of its declared length.
                    if (p.startsWith("/slow") && release.await(5, TimeUnit.SECONDS)) {
                        out.write(BODY, n, BODY.length - n);
                    }
                } catch (InterruptedException | IOException ignored) {
                }
            });
            server.start();
        }

        String url(String path) {
            return "http://127.0.0.1:" + server.getAddress().getPort() + path;
        }
    }

    /** Records the broadcasts of the given actions as their last segment, STATUS_CHANGE as "STATUS:" + state. */
    static final class Recorder extends BroadcastReceiver {
        final List<Intent> got = new CopyOnWriteArrayList<>();

        Recorder(Context context, String prefix, String... actions) {
            IntentFilter filter = new IntentFilter();
            for (String a : actions) {
                filter.addAction(prefix + a);
            }
            // The DEFAULT category is added because a broadcast that carries categories matches
            // only a filter that lists them all.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
        }

        List<String> actions() {
            List<String> names = new ArrayList<>();
            for (Intent i : got) {
                String a = i.getAction().substring(i.getAction().lastIndexOf('.') + 1);
                // STATUS_CHANGE entries are labelled with their STATUS extra, for example
                // STATUS:QUEUED.
                names.add(a.equals("STATUS_CHANGE") ? "STATUS:" + i.getStringExtra("com.ixvomex.dalexapps.extra.STATUS") : a);
            }
            return names;
        }

        Intent last(String action) {
            Intent found = null;
            for (Intent i : got) {
                // The scan continues to the end, so the last matching intent wins. It returns null
                // when none matched.
                found = i.getAction().endsWith("." + action) ? i : found;
            }
            return found;
        }
    }

    /** Idles the main looper until the condition holds, for at most five seconds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 10 ms each.
        for (int n = 0; n < 500 && !condition.getAsBoolean(); n++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Waits until the IntentService's own thread has handled everything queued to it. */
    static void idleWorker(IntentService service) throws ReflectiveOperationException {
        // IntentService keeps its worker looper in a private field, so reflection is used to idle
        // it.
        java.lang.reflect.Field f = IntentService.class.getDeclaredField("mServiceLooper");
        f.setAccessible(true);
        shadowOf((Looper) f.get(service)).idle();
        // The main looper is idled afterwards to deliver the broadcasts the worker posted.
        shadowOf(getMainLooper()).idle();
    }

    private DownloadTestSupport() {
    }
}
