package com.mivorio.dev672015.app766604;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous downloading of single files.
 * <p/>
 * This service secures a Wifi lock for the duration of the download.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.mivorio.dev672015.app766604.FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev672015.app766604.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev672015.app766604.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev672015.app766604.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev672015.app766604.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev672015.app766604.extra.AUTOPLAY";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev672015.app766604.extra.OVERWRITE";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev672015.app766604.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev672015.app766604.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev672015.app766604.extra.ERROR_MESSAGE";
    private static final String BROADCAST_DOWNLOADED = "com.mivorio.dev672015.app766604.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_DOWNLOADING = "com.mivorio.dev672015.app766604.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_CANCELLED = "com.mivorio.dev672015.app766604.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_PROGRESS = "com.mivorio.dev672015.app766604.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_ERROR = "com.mivorio.dev672015.app766604.FileDownloader.broadcast.ERROR";
    /**
     * Set from the main thread in onStartCommand and onDestroy, and read on the IntentService
     * worker thread during onHandleIntent.
     */
    private volatile boolean cancelled;
    /**
     * Read on the main thread by onStartCommand to match a cancel request against the download in
     * progress.
     */
    private volatile String currentUrl;
    DownloadTask currentTask;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        // Flag the running task too, so its next progress callback reports cancellation back to
        // ConnectionUtils.
        cancelled = true;
        if (currentTask != null) {
            currentTask.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Get the values from the intent
        currentUrl = intent.getStringExtra(EXTRA_FROM_URI);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes
                = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Without the extra, an existing file is downloaded again.
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // currentUrl may be null in the error broadcast here.
        if (currentUrl == null || toPath == null) {
            broadcastError(currentUrl, getString(R.string.error_invalid_parameters));
            return;
        }

        // Perform the download
        final File file = downloadFile(currentUrl, toPath, acceptHeader, unacceptableMimeTypes, overwrite);

        // Check whether the operation was cancelled
        if (cancelled) {
            // Checked after downloadFile returns, so a cancelled download is reported as cancelled
            // even if a file came back.
            broadcastCancelled(currentUrl);
            return;
        }

        // Broadcast the completed download
        if (file != null) {
            // Get the other values from the intent
            final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            broadcastDownloaded(currentUrl, file.getAbsolutePath(), autoplay);
        }
    }

    /**
     * Cancels the current download task when a cancel action is received.
     *
     * @param intent The intent to check.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            // Cancel the current download if no URL was given or the given URL is the current one
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                // && binds tighter than ||. A null URL cancels whatever is current, an empty URL
                // never matches, and any other URL must equal currentUrl.
                if (from == null || from.length() > 0 && from.equals(currentUrl)) {
                    cancelled = true;
                    if (currentTask != null) {
                        currentTask.cancelled = true;
                    }
                    broadcastCancelled(currentUrl);
                    // Stopping the service ends IntentService's worker, so queued download
                    // requests are not handled.
                    stopSelf();
                }
                return START_NOT_STICKY;
            }
        }

        // Every other intent is passed on to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    private File downloadFile(final String fromUri, final String toPath, final String acceptHeader,
                              final Collection<String> unacceptableMimeTypes, final boolean overwrite) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        // Check whether path is a file or directory
        File file = new File(toPath);
        // When toPath names a directory, the file goes inside it under a name guessed from fromUri.
        if (file.isDirectory()) {
            // If the file path turns out to be a directory, guess the file name from the URL.
            final String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName != null) {
                file = new File(file, fileName);
            } else {
                // This is not an IOException, so it leaves downloadFile without an error
                // broadcast.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
        }
        // If the file already exists and overwrite is not permitted, return the existing file
        if (!overwrite && file.exists()) {
            return file;
        }

        // Acquire WIFI lock for download
        final WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        final WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Exampleco-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in the finally block frees the lock
                // however often it was acquired.
                wifiLock.setReferenceCounted(false);

                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            // Notify clients that the download is starting
            broadcastDownloading(fromUri, file.getAbsolutePath());

            // Perform the download operation
            try {
                // Published before connecting so that a cancel arriving now can reach the task.
                currentTask = new DownloadTask(fromUri);
                final DownloadTask task = currentTask;
                if (fromUri == null) {
                    throw new IllegalArgumentException("spec cannot be null");
                }
                final HttpURLConnection connection = ConnectionUtils.openConnection(fromUri, acceptHeader, null, 30000, 60000);
                // A null connection skips the transfer, yet the file is still returned and
                // reported as downloaded.
                if (connection != null) {
                    if (unacceptableMimeTypes != null
                            && ConnectionUtils.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                        // Thrown as an IOException so it takes the same error-broadcast path as
                        // network failures.
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                    ConnectionUtils.download(connection, file, task);
                }

            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage());
                // Returning null keeps onHandleIntent from also broadcasting a completed download.
                return null;
            }
        } finally {
            // Release the wifi lock
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return file;
    }

    private void broadcastCancelled(final String fromUri) {
        // Broadcast indicates that the download was cancelled before it was completed
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcastIntent);
    }

    private void broadcastError(final String fromUri, final String errorMessage) {
        // Broadcast indicates that the download failed
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        sendBroadcast(broadcastIntent);
    }

    private void broadcastDownloading(final String fromUri, final String toPath) {
        // Broadcast indicates that the download is starting
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        sendBroadcast(broadcastIntent);
    }

    private void broadcastDownloaded(final String fromUri, final String toPath, final boolean autoplay) {
        // Broadcast indicates that the download completed successfully
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
        sendBroadcast(broadcastIntent);
    }

    private void broadcastProgress(final String fromUri, final long progress, final long total) {
        // Broadcast indicates the current progress of the download
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PROGRESS);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progress);
        broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, total);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Progress listener for one download; its cancelled flag is set from the main thread.
     */
    private final class DownloadTask implements ConnectionUtils.ProgressListener {
        private String url;
        private long totalBytes;
        volatile boolean cancelled;

        DownloadTask(String url) {
            this.url = url;
        }

        @Override
        public final boolean onProgress(final long progressBytes) {
            // Once cancelled, no further progress is broadcast, and the flag is returned to
            // ConnectionUtils.
            if (!cancelled) {
                broadcastProgress(url, progressBytes, totalBytes);
            }
            return cancelled;
        }

        @Override
        public final void addTotalBytes(final long totalBytes) {
            // Totals add up rather than replace: calls with 1000 and then 500 give 1500.
            this.totalBytes += totalBytes;
        }
    }
}
