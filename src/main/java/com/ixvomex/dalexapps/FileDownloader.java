/*
 * An IntentService that downloads one URL at a time into a file or a directory and reports on it
 * through local broadcasts. onHandleIntent reads the request extras. downloadFile resolves the
 * target, holds a Wi-Fi lock, broadcasts DOWNLOADING and hands the transfer to HttpDownloader with
 * a DownloadProgressListener that broadcasts PROGRESS. The result then goes out as DOWNLOADED,
 * CANCELLED or ERROR, and each of these carries the extras of the original request. A CANCEL
 * intent is handled in onStartCommand on the main thread, and onDestroy can also stop the work;
 * both set volatile flags that the worker thread reads.
 */
package com.ixvomex.dalexapps;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * fromUri and timestamp describe the download that is running now, so a CANCEL request can be
     * matched against it.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    LocalBroadcastManager broadcastManager;
    /**
     * This is replaced for each download. Its cancelled flag is what HttpDownloader learns about
     * through the return value of onProgress.
     */
    volatile DownloadProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stopping the service flags the running download as well, so its transfer is told to stop
        // at its next progress report.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if("com.ixvomex.dalexapps.FileDownloader.action.CANCEL".equals(intent.getAction())) return; // handled in onStartCommand
        fromUri = intent.getStringExtra("com.ixvomex.dalexapps.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.ixvomex.dalexapps.extra.TIMESTAMP", 0);
        // The flag is reset for each request, so a flag left over from an earlier download does
        // not stop this one.
        cancelled = false;
        String toPath = intent.getStringExtra("com.ixvomex.dalexapps.extra.TO_PATH");
        String accept = intent.getStringExtra("com.ixvomex.dalexapps.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.ixvomex.dalexapps.extra.UNACCEPTABLE_MIME_TYPES");
        // When the extra is missing, overwrite defaults to true.
        boolean overwrite = intent.getBooleanExtra("com.ixvomex.dalexapps.extra.OVERWRITE", true);
        if(fromUri == null || toPath == null) {
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File targetFile = downloadFile(fromUri, toPath, accept, unacceptableMimeTypes, overwrite, intent);
        // Cancellation takes precedence over a returned file.
        if(cancelled) {
            sendCancelled(fromUri, intent);
        } else if(targetFile != null) {
            sendDownloaded(fromUri, targetFile.getAbsolutePath(), intent);
        } // other cases are handled in downloadFile
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a CANCEL takes effect while
        // onHandleIntent is still busy with an earlier download. The intent is still passed on
        // afterwards.
        if (intent != null) {
            final String action = intent.getAction();
            if(action != null && action.equals("com.ixvomex.dalexapps.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.ixvomex.dalexapps.extra.FROM_URI");
                long otherTimestamp = intent.getLongExtra("com.ixvomex.dalexapps.extra.TIMESTAMP", 0);
                // A zero on either side means no timestamp was given and matches anything.
                // Otherwise the cancel must be no older than the running download: a cancel
                // stamped 100 does not stop a download stamped 200.
                boolean timestampMatch = otherTimestamp == 0 || timestamp == 0 || otherTimestamp >= timestamp;
                // A CANCEL without FROM_URI cancels whatever is running, whatever its timestamp.
                // One that has a URI must name the running download and also pass the timestamp
                // check.
                if(fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri)) && timestampMatch) {
                    cancelled = true;
                    if(progressListener != null) {
                        progressListener.cancelled = true;
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }



    /**
     * Returns the written file, or the file that already exists, or null after an error broadcast
     * or when an argument is null. fileName may name either a file or a directory.
     */
    private File downloadFile(String url, String fileName, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent origIntent) {
        if (url == null || fileName == null)
            return null;
        File targetFile = new File(fileName);
        if (targetFile.isDirectory()) {
            // The target is a directory; derive the file name from the URL.
            fileName = URLUtil.guessFileName(url, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            } else {
                targetFile = new File(targetFile, fileName);
            }
        }
        // With overwrite off, an existing file is returned as if it had been downloaded, with no
        // request sent and no DOWNLOADING broadcast.
        if (!overwrite && targetFile.exists())
            return targetFile;

        WifiManager.WifiLock wifiLock = null;
        try {
            wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            if(wifiLock != null) {
                // The lock is not reference counted, so the single release in finally frees it.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch(UnsupportedOperationException e) {e.printStackTrace();}
            }

            final String sTargetFile = targetFile.getAbsolutePath();

            Intent intent = new Intent();
            intent.setAction("com.ixvomex.dalexapps.FileDownloader.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if(origIntent != null) {
                // The copied request extras let receivers match broadcasts to their own requests.
                // FROM_URI and TO_PATH are then replaced with the URL and the resolved absolute
                // path.
                intent.putExtras(origIntent.getExtras());
            }
            intent.putExtra("com.ixvomex.dalexapps.extra.FROM_URI", url);
            intent.putExtra("com.ixvomex.dalexapps.extra.TO_PATH", sTargetFile);
            broadcastManager.sendBroadcast(intent);

            // The listener is published in a volatile field so that onStartCommand and onDestroy
            // can flag it. It gets its own copy of the request intent.
            progressListener = new DownloadProgressListener(url, new Intent(origIntent));
            HttpDownloader.download(url, targetFile, acceptHeader, unacceptableMimeTypes, progressListener);
            return targetFile;
        } catch(IOException e) {
            e.printStackTrace();
            sendError(url, e.getMessage(), origIntent);
        } finally {
            // This runs after success, error and cancellation alike, so the lock is never left
            // held.
            if(wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    final class DownloadProgressListener implements HttpDownloader.ProgressCallback {
        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;
        volatile boolean cancelled;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        /**
         * With 100 MB in total the buffer is 5 MB. With 10 MB it would be 0.5 MB, so the 2 MB
         * floor is used instead, as it also is while totalBytes is still 0.
         */
        @Override
        public final int getBufferSize() {
            // 5% of the total download size, but never below minBufferSize
            final int minBufferSize = 2 * 1024 * 1024;  // 2 MB buffer
            final double bufferPercent = 0.05d;   // 5% of total bytes
            return Math.max((int)(totalBytes * bufferPercent), minBufferSize);
        }

        @Override
        public final boolean onProgress(long downloadedBytes) {
            // After a cancel, no more PROGRESS broadcasts are sent, and the flag is returned to
            // the downloader.
            if(!cancelled) {
                Intent intent = new Intent();
                intent.setAction("com.ixvomex.dalexapps.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if(originalIntent != null) {
                    intent.putExtras(originalIntent.getExtras());
                }
                intent.putExtra("com.ixvomex.dalexapps.extra.FROM_URI", fromUri);
                intent.putExtra("com.ixvomex.dalexapps.extra.PROGRESS_BYTES", downloadedBytes);
                // TOTAL_BYTES is the value setTotalBytes last stored, or 0 if it was never called.
                intent.putExtra("com.ixvomex.dalexapps.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(intent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    private void sendDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.ixvomex.dalexapps.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if(originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.ixvomex.dalexapps.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixvomex.dalexapps.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.ixvomex.dalexapps.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if(originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.ixvomex.dalexapps.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * FROM_URI may be null here when the request lacked that extra.
     */
    private void sendError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.ixvomex.dalexapps.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if(originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.ixvomex.dalexapps.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixvomex.dalexapps.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }
}
