/*
 * Runs queued download requests on the IntentService worker thread: onHandleIntent reads the
 * source URI, destination and options from the intent extras, and downloadFile fetches the
 * resource over HTTP into a file while holding a Wi-Fi lock. Each stage is announced by a local
 * broadcast that carries the request's own extras. Cancel requests arrive through onStartCommand
 * on the main thread and set volatile flags on the service and on the current ProgressListener,
 * which the download polls through reportProgress. sourceUri and requestTimestamp are shared
 * between the two threads so that a cancel can be matched to the running download.
 */
package uk.dralarix.drmylesmunroe;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Set in onCreate; every broadcast helper uses it, so none of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each download in downloadFile; onStartCommand and onDestroy read it from the
     * main thread, hence volatile.
     */
    volatile ProgressListener progressListener;

    /**
     * Identifies the download in progress so onStartCommand can decide whether a cancel applies to
     * it.
     */
    private volatile String sourceUri;

    private volatile long requestTimestamp;

    private volatile boolean cancelled;

    /**
     * Returns the destination file, or null on null arguments or I/O failure; with overwrite false
     * an existing file is returned as is, with nothing downloaded and no DOWNLOADING broadcast.
     */
    private File downloadFile(String specString, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (specString == null || toPath == null) {
            return null;
        }

        File dest = new File(toPath);
        if (dest.isDirectory()) {
            // With a directory as the target, the name comes from the URL, so a URL ending in
            // /talk.mp3 is saved as talk.mp3 inside that directory.
            String filename = URLUtil.guessFileName(specString, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }

            dest = new File(dest, filename);
        }

        if (!overwrite && dest.exists()) {
            return dest;
        }

        final WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in the finally block frees the lock
                // however often it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // A failed acquire is only logged; the download continues without the lock.
                    e.printStackTrace();
                }
            }

            String destAbsolutePath = dest.getAbsolutePath();
            broadcastDownloadingIntent(specString, destAbsolutePath, originalIntent);

            // The listener gets a copy of the request intent so its progress broadcasts carry the
            // same extras; onStartCommand reaches it through the field to cancel.
            progressListener = new ProgressListener(specString, new Intent(originalIntent));
            if (specString == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = HttpHelper.openConnection(specString, acceptHeader, null,
                    30 /* 30 seconds */ * 1000,
                    60 /* 1 minute */ * 1000);
            if (connection != null) {
                // Thrown as a FileNotFoundException so the IOException handler below turns a
                // rejected content type into an ERROR broadcast, before anything is written.
                if (unacceptableMimeTypes != null && HttpHelper.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpHelper.downloadToFile(connection, dest, progressListener);
            }

        } catch (IOException e) {e.printStackTrace();
            broadcastErrorIntent(specString, e.getMessage(), originalIntent);
            // A null result tells onHandleIntent that the error was already broadcast, so it sends
            // no DOWNLOADED.
            dest = null;
        } finally {
            // Checked with isHeld because acquire may have failed above.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return dest;
    }

    private void broadcastDownloadingIntent(String fromUri, String toPath, Intent originalIntent) {
        // Extras of the request are copied first so receivers can match the broadcast to their
        // request; FROM_URI and TO_PATH then replace any values of the same key.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.example.audioapp.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastProgressIntent(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        // Sent on each reportProgress call that is not cancelled, with the total as last set on
        // the listener.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.audioapp.FileDownloader.broadcast.PROGRESS");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.example.audioapp.extra.PROGRESS_BYTES", progressBytes);
        broadcastIntent.putExtra("com.example.audioapp.extra.TOTAL_BYTES", totalBytes);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastDownloadedIntent(String fromUri, String toPath, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.example.audioapp.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.audioapp.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastErrorIntent(String fromUri, String errorMessage, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.audioapp.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.example.audioapp.extra.ERROR_MESSAGE", errorMessage);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The name is given to the IntentService worker thread.
     */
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
        // Makes a download still running stop at its next progress report.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was handled in onStartCommand; it is queued only so that the service stops
        // after the downloads queued before it.
        if ("com.example.audioapp.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // A cancel applies to one download only.
        cancelled = false;
        sourceUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
        requestTimestamp = intent.getLongExtra("com.example.audioapp.extra.TIMESTAMP", 0);

        String toPath = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.example.audioapp.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.example.audioapp.extra.UNACCEPTABLE_MIME_TYPES");
        // Missing OVERWRITE means the file is downloaded again.
        boolean overwrite = intent.getBooleanExtra("com.example.audioapp.extra.OVERWRITE", true);

        if (sourceUri == null || toPath == null) {
            broadcastErrorIntent(sourceUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File dest = downloadFile(sourceUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked before dest, so a cancelled request gets CANCELLED and never DOWNLOADED, even
        // when a file was returned.
        if (cancelled) {
            broadcastCancelled(sourceUri, intent);
            return;
        }

        if (dest != null) {
            broadcastDownloadedIntent(sourceUri, dest.getAbsolutePath(), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.example.audioapp.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.example.audioapp.extra.TIMESTAMP", 0);

                // A cancel request older than the current download does not apply to it
                boolean timestampOk = !(timestamp != 0 && requestTimestamp != 0 && timestamp < requestTimestamp);
                // A cancel with no FROM_URI stops whatever is running; an empty one stops nothing;
                // otherwise it must name the current URI and not be older, e.g. a cancel stamped
                // 100 is ignored by a request stamped 200, while 0 on either side skips the age
                // check.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(sourceUri) && timestampOk)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                }
            }
        }
        // The intent is still queued, CANCEL included, and onHandleIntent ignores it when it comes
        // up.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Callback handed to HttpHelper.downloadToFile; it turns progress into broadcasts and carries
     * cancellation back to the download.
     */
    final class ProgressListener implements HttpHelper.DownloadCallback {

        private long totalBytes;
        private String fromUri;
        /**
         * Set from the main thread by onStartCommand or onDestroy while the worker thread reads
         * it.
         */
        volatile boolean cancelled;
        private Intent originalIntent;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        // 5% of the total size, but at least 2 MB
        @Override
        public final int getBufferSize() {
            // For a 100 MB file this gives 5 MB, for a 10 MB file 512 KB, raised to 2 MB; with
            // totalBytes still 0 it is 2 MB.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean reportProgress(long progressBytes) {
            // Returns true to ask the download to stop; once cancelled, no further progress is
            // broadcast.
            if (!cancelled) {
                broadcastProgressIntent(fromUri, progressBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Read by getBufferSize and by every later progress broadcast.
            this.totalBytes = totalBytes;
        }

    }
}
