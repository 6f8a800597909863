/*
 * Runs one file download at a time on the IntentService worker thread and reports each stage
 * through local broadcasts that carry the request's own extras. onHandleIntent reads the request
 * extras, downloadFile resolves the target file, holds a Wi-Fi lock and streams the body through
 * HttpDownloadHelper, and DownloadProgressListener turns chunk callbacks into PROGRESS broadcasts.
 * Cancel requests are handled in onStartCommand on the main thread, which sets volatile flags that
 * the worker sees through the listener. A download normally broadcasts DOWNLOADING, then PROGRESS,
 * then one of DOWNLOADED, CANCELLED or ERROR.
 */
package com.mivorio.dev137436.app249763;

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
    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    /**
     * Sent as the action of a start intent; onStartCommand acts on it at once, and onHandleIntent
     * later ignores the queued copy.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev137436.app249763.FileDownloader.action.CANCEL";

    public static final String EXTRA_FROM_URI = "com.mivorio.dev137436.app249763.extra.FROM_URI"; // mandatory
    public static final String EXTRA_TO_PATH = "com.mivorio.dev137436.app249763.extra.TO_PATH"; // mandatory
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev137436.app249763.extra.ACCEPT_HEADER"; // optional
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev137436.app249763.extra.UNACCEPTABLE_MIME_TYPES"; // optional
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev137436.app249763.extra.OVERWRITE"; // optional
    /**
     * Progress and total byte counts are only written into outgoing PROGRESS broadcasts and are
     * never read from requests.
     */
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev137436.app249763.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev137436.app249763.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev137436.app249763.extra.ERROR_MESSAGE";
    /**
     * Lets a cancel carrying an older timestamp than the running request be ignored; zero means
     * absent and disables that check.
     */
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev137436.app249763.extra.TIMESTAMP"; // optional

    /**
     * Each broadcast copies the request's extras and then overwrites FROM_URI (and TO_PATH where
     * known), so receivers can match it to their request.
     */
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev137436.app249763.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev137436.app249763.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev137436.app249763.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev137436.app249763.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev137436.app249763.FileDownloader.broadcast.ERROR";

    /**
     * Set in onCreate; every broadcast helper uses it, so none of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Describe the current request; written on the worker thread and read by onStartCommand on the
     * main thread to match cancels, hence volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Service-wide cancel flag that onHandleIntent checks after downloadFile returns.
     */
    private volatile boolean cancelled;
    /**
     * Replaced for each download; the main thread sets its cancelled flag to stop the transfer at
     * the next progress callback.
     */
    volatile DownloadProgressListener progressListener;

    /**
     * Returns the target file on success or when an existing file is kept. Returns null when the
     * URL or path is null, or after an IOException has been reported as ERROR. An undeterminable
     * file name throws IllegalArgumentException instead.
     */
    private File downloadFile(String fileURL, String filePath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite, Intent srcIntent)
            throws IllegalArgumentException {
        if (fileURL == null || filePath == null) {
            return null;
        }
        File file = new File(filePath);
        // A directory path takes its file name from the URL, so a URL ending in report.pdf is
        // saved into that directory as report.pdf.
        if (file.isDirectory()) {
            String fileName = URLUtil.guessFileName(fileURL, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, fileName);
        }
        // skip if file already exists
        if (!overwrite && file.exists()) {
            // No DOWNLOADING broadcast is sent on this path; onHandleIntent still reports the kept
            // file as DOWNLOADED.
            return file;
        }
        // hold a wifi lock while the download runs
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-" + FileDownloader.class.getSimpleName());
        try {
            if (wifiLock != null) {
                // Not reference-counted, so the single release in finally frees it however many
                // times acquire ran.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // fall through and attempt the download anyway
                    e.printStackTrace();
                }
            }
            try {
                // broadcast that the download is starting
                String toPath = file.getAbsolutePath();
                Intent intent = new Intent();
                intent.setAction(BROADCAST_DOWNLOADING);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // Request extras are copied first so the explicit FROM_URI and TO_PATH below
                // override them; TO_PATH becomes the resolved absolute path.
                if (srcIntent != null) intent.putExtras(srcIntent.getExtras());
                intent.putExtra(EXTRA_FROM_URI, fileURL);
                intent.putExtra(EXTRA_TO_PATH, toPath);
                broadcastManager.sendBroadcast(intent);

                // now start the actual download
                progressListener = new DownloadProgressListener(fileURL, new Intent(srcIntent));
                if (fileURL == null) {
                    throw new IllegalArgumentException("spec cannot be null");
                }
                HttpURLConnection urlConnection = HttpDownloadHelper.openConnection(
                        fileURL, acceptHeader, null, 30000, 60000);
                if (urlConnection != null) {
                    // A content-type on the unacceptable list becomes a FileNotFoundException, so
                    // it takes the same ERROR path as I/O failures.
                    if (unacceptableMimeTypes != null &&
                            HttpDownloadHelper.isUnacceptableContentType(urlConnection, unacceptableMimeTypes)) {
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                    HttpDownloadHelper.downloadToFile(urlConnection, file, progressListener);
                }
                return file;
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(fileURL, e.getMessage(), srcIntent);
            }
        } finally {
            // The isHeld check also covers a lock whose acquire threw.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    private void broadcastCancelled(String fromUri, Intent srcIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (srcIntent != null) intent.putExtras(srcIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent srcIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (srcIntent != null) intent.putExtras(srcIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Bridges HttpDownloadHelper callbacks to PROGRESS broadcasts and carries a per-download
     * cancel flag that the main thread sets.
     */
    private final class DownloadProgressListener implements HttpDownloadHelper.DownloadListener2 {
        volatile boolean cancelled;
        private String fromUri;
        private Intent sourceIntent;
        private long totalBytes;

        DownloadProgressListener(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        @Override
        public final int getChunkSize() {
            // Uses the larger of 5% of the total and 2 MB. A 104857600-byte body gives 5242880
            // bytes per chunk. A 10 MB body gives 524288, so 2097152 is used, and before
            // setTotalBytes the total is 0 and the floor applies.
            return Math.max((int) (totalBytes * 0.05), 2097152); // 0.05 = 5%, 2097152 = 2 MB
        }

        @Override
        public final boolean onProgress(long bytesRead) {
            // Once cancelled, progress broadcasts stop and true is returned to the helper on every
            // call.
            if (!cancelled) {
                // progress gets broadcast to listeners
                broadcastProgress(fromUri, bytesRead, totalBytes, sourceIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent srcIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (srcIntent != null) intent.putExtras(srcIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Destroying the service mid-download sets both flags, so the worker stops at its next
        // progress callback and reports CANCELLED rather than DOWNLOADED.
        cancelled = true;
        if (progressListener != null) {
            // mark download as cancelled if not already done so
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    /**
     * @see IntentService
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // onStartCommand has handled a cancel; queued behind the download it has nothing to do.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // Stored before the download so onStartCommand can compare a cancel's timestamp with it.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Defaults to true, so an existing file is fetched again unless the request sends false.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (fromUri == null || toPath == null) {
            // fromUri and toPath are mandatory
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // start the actual download
        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // in case of a cancelled download, file may be partial (so we don't send it out via success broadcast)
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }
        // broadcast success
        if (file != null) {
            String downloadedPath = file.getAbsolutePath();
            Intent downloadedIntent = new Intent();
            downloadedIntent.setAction(BROADCAST_DOWNLOADED);
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) downloadedIntent.putExtras(intent.getExtras());
            downloadedIntent.putExtra(EXTRA_FROM_URI, fromUri);
            downloadedIntent.putExtra(EXTRA_TO_PATH, downloadedPath);
            broadcastManager.sendBroadcast(downloadedIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    // A cancel is old only when both timestamps are set and it predates the
                    // current request. A cancel at 150 against a current 200 is ignored, while a
                    // timestamp of 0 on either side never counts as old.
                    boolean old = timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp;
                    // A cancel without FROM_URI cancels whatever is running; otherwise it must be
                    // non-empty, name the current URI exactly and not be old. Cancels that do not
                    // match are dropped without a broadcast.
                    if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && !old)) {
                        cancelled = true;
                        if (progressListener != null) { // mark download as cancelled
                            progressListener.cancelled = true;
                        }
                        // Reports the running request's URI, not the cancel's, along with the
                        // cancel intent's extras.
                        broadcastCancelled(this.fromUri, intent);
                        // stop service since we're done
                        stopSelf();
                    }
                }
            }
        }
        // Every intent, cancels included, is passed on to be queued for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
