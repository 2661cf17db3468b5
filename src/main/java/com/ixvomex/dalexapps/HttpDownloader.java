/*
 * Fetches one URL into a file in a single blocking call, so it runs off the UI thread. Non-2xx
 * answers and unwanted content types are rejected before any body is read. The body then streams
 * through a buffer whose size the callback chooses. The running total is reported after each
 * filled buffer, and the download stops as soon as the callback asks.
 */
package com.ixvomex.dalexapps;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads into a ".part" file beside the target, which replaces the target only once the whole
 * body is in. A cancelled or failed download leaves no partial file behind.
 */
public final class HttpDownloader {
    public interface ProgressCallback {
        int getBufferSize();

        void setTotalBytes(long totalBytes);

        /** Returns true when the download is cancelled. */
        boolean onProgress(long downloadedBytes);
    }

    public static void download(String url, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        File partFile = new File(file.getPath() + ".part");
        try {
            // 30 s to connect and 30 s between reads; either timeout surfaces as an IOException.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Integer division keeps only the status class: 204 gives 2 and passes, 304 gives 3
            // and throws.
            if (code / 100 != 2) {
                throw new IOException("HTTP error " + code + " " + connection.getResponseMessage() + ": " + url);
            }
            // "text/html; charset=utf-8" is compared as "text/html".
            String contentType = connection.getContentType();
            String mimeType = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + ": " + url);
            }
            // getContentLengthLong is -1 when the length is unknown; the callback then gets 0.
            callback.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));

            byte[] buffer = new byte[callback.getBufferSize()];
            long downloadedBytes = 0;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                int filled = -1;
                // filled starts at -1 so the first pass runs; a pass that reads 0 bytes means end
                // of stream and ends the loop.
                while (!cancelled && filled != 0) {
                    // Fills the whole buffer, or as much as is left, before reporting progress.
                    filled = 0;
                    int n;
                    while (filled < buffer.length && (n = in.read(buffer, filled, buffer.length - filled)) > 0) {
                        filled += n;
                    }
                    out.write(buffer, 0, filled);
                    downloadedBytes += filled;
                    // The callback is not asked on the final empty pass, so it sees each total
                    // only once.
                    cancelled = filled > 0 && callback.onProgress(downloadedBytes);
                }
            } finally {
                out.close();
                in.close();
            }
            // A cancelled download skips the rename and returns normally, leaving the target as it
            // was.
            if (!cancelled && !partFile.renameTo(file)) {
                throw new IOException("Unable to write " + file.getAbsolutePath());
            }
        } finally {
            // After a successful rename the part file no longer exists, so this removes only what
            // a failure or cancel left.
            partFile.delete();
            connection.disconnect();
        }
    }

    private HttpDownloader() {
    }
}
