package com.mivorio.dev335074.app379109;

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

/**
 * An IntentService for downloading a file from a URL to a specified local path. The filename from the URL is used
 * if a path to a directory is specified.
 */
public class FileDownloader extends IntentService {

    /**
     * The public action value used to request a cancellation of pending or in-progress downloads.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev335074.app379109.FileDownloader.action.CANCEL";

    /**
     * The public broadcast action used to inform listeners that the download was cancelled or errored.
     */
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev335074.app379109.FileDownloader.broadcast.CANCELLED",
            BROADCAST_ERROR = "com.mivorio.dev335074.app379109.FileDownloader.broadcast.ERROR";

    /**
     * The public broadcast action used to inform listeners that the download completed successfully.
     */
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev335074.app379109.FileDownloader.broadcast.DOWNLOADED";

    /**
     * The public broadcast action used to inform listeners that the particular URI is currently downloading.
     */
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev335074.app379109.FileDownloader.broadcast.DOWNLOADING";

    /**
     * The public broadcast action used to inform listeners as to the current download progress.
     */
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev335074.app379109.FileDownloader.broadcast.PROGRESS";

    /**
     * The public extra value containing the error message if an error occurred.
     */
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev335074.app379109.extra.ERROR_MESSAGE";

    /**
     * The public extra value used to indicate the URI of the file to download.
     */
    public static final String EXTRA_FROM_URI = "com.mivorio.dev335074.app379109.extra.FROM_URI";

    /**
     * The public extra value used to indicate the value of the Accept header to use for the HTTP request.
     */
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev335074.app379109.extra.ACCEPT_HEADER";

    /**
     * The public extra value used to indicate mime types that cannot be downloaded.
     */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev335074.app379109.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * The public extra value used to indicate the number of bytes downloaded so far.
     */
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev335074.app379109.extra.PROGRESS_BYTES";

    /**
     * The public extra value used to indicate the total number of bytes in the file to download.
     */
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev335074.app379109.extra.TOTAL_BYTES";

    /**
     * The public extra value used to optionally indicate a timestamp for the download.
     */
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev335074.app379109.extra.TIMESTAMP";

    /**
     * The public extra value used to indicate the path to save the file to, or path to the directory to save
     * the file by the same name.
     */
    public static final String EXTRA_TO_PATH = "com.mivorio.dev335074.app379109.extra.TO_PATH";

    /**
     * Set on the main thread by onStartCommand and onDestroy, and read on the worker thread after
     * a download.
     */
    private volatile boolean cancelled;

    LocalBroadcastManager broadcastManager;
    volatile ProgressReporter listener;
    /**
     * Written by the worker in onHandleIntent and read on the main thread to match cancel requests
     * against the running item.
     */
    private volatile String sourceUri;
    private volatile long timestamp;

    /**
     * Creates a new FileDownloader instance.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Downloads the specified file URL to the targetName.
     * @param targetName The path of the target file, or of the directory to save it in.
     * @param overwrite Indicates whether the method should overwrite an existing file, or return it.
     * @return The local file, or null if an error occurred.
     */
    private File downloadFile(String sourceUri, String targetName, String accept,
                              Collection<String> unacceptableMimeTypes, boolean overwrite, Intent broadcastIntent) {
        File result = null;
        if (sourceUri != null && targetName != null) {
            File file = new File(targetName);
            // A directory target takes the file name guessed from the URL, for example "b.pdf"
            // from ".../a/b.pdf".
            if (file.isDirectory()) {
                targetName = URLUtil.guessFileName(sourceUri, null, null);
                // Thrown outside the try below, so it is not turned into an ERROR broadcast.
                if (targetName == null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                file = new File(file, targetName);
            }
            // With overwrite off, an existing file is returned without any network access and
            // without a DOWNLOADING broadcast.
            if (overwrite || !file.exists()) {
                WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
                try {
                    if (wifiLock != null) {
                        // Hold a Wi-Fi lock for the duration of the download
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException uoe) {
                            uoe.printStackTrace();
                        }
                    }
                    // Broadcast that we are downloading
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_DOWNLOADING);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The request's extras are copied first so listeners can match the broadcast
                    // to their request; the values put below override any keys of the same name.
                    if (broadcastIntent != null) intent.putExtras(broadcastIntent.getExtras());
                    intent.putExtra(EXTRA_FROM_URI, sourceUri);
                    intent.putExtra(EXTRA_TO_PATH, file.getAbsolutePath());
                    broadcastManager.sendBroadcast(intent);
                    // Create progress reporter
                    listener = new ProgressReporter(sourceUri, new Intent(broadcastIntent));
                    if (sourceUri == null) throw new IllegalArgumentException("spec cannot be null");
                    HttpURLConnection conn = HttpUtils.openConnection(sourceUri, accept, null, 30000, 60000);
                    if (conn != null) {
                        // A null list disables content-type filtering.
                        if (unacceptableMimeTypes == null || !HttpUtils.hasContentTypeIn(conn, unacceptableMimeTypes)) {
                            HttpUtils.writeToFile(conn, file, listener);
                        } else {
                            // FileNotFoundException is an IOException, so it lands in the catch
                            // below: ERROR is broadcast and null is returned.
                            throw new FileNotFoundException("Unacceptable content-type.");
                        }
                    }
                    result = file;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    broadcastError(sourceUri, ioe.getMessage(), broadcastIntent);
                } finally {
                    // Checked because the acquire above may have failed.
                    if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
                }
            } else {
                // Return existing file.
                result = file;
            }
        }
        return result;
    }

    private void broadcastCancelled(String sourceUri, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) intent.putExtras(sourceIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, sourceUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String sourceUri, String errorMessage, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) intent.putExtras(sourceIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, sourceUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Prepare broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Also flags the current reporter, so its next isCancelled poll returns true.
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel requests are acted on in onStartCommand and carry no download.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) return;
        // Get arguments from intent
        sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
        // Zero means no timestamp, which matches any cancel request.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String targetName = intent.getStringExtra(EXTRA_TO_PATH);
        String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Existing files are replaced unless the request sets this false.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev335074.app379109.extra.OVERWRITE", true);
        if (sourceUri != null && targetName != null) {
            File file = downloadFile(sourceUri, targetName, accept, unacceptableMimeTypes, overwrite, intent);
            // Checked before the result, so a cancelled download reports CANCELLED and never
            // DOWNLOADED.
            if (cancelled) {
                broadcastCancelled(sourceUri, intent);
            } else {
                if (file != null) {
                    String filePath = file.getAbsolutePath();
                    // Broadcast when complete
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_DOWNLOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) broadcast.putExtras(intent.getExtras());
                    broadcast.putExtra(EXTRA_FROM_URI, sourceUri);
                    broadcast.putExtra(EXTRA_TO_PATH, filePath);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
        } else {
            // Missing URI or path; the error broadcast may carry a null URI.
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    /**
     * Runs on the main thread, so a cancel acts at once instead of waiting behind the download in
     * the work queue. The cancel intent still reaches super, which queues it like any other.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // Check for a timestamp on the cancel request
                long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A zero on either side always matches. Otherwise the cancel must be as new as the
                // running item: running 1000 with cancel 999 is ignored, and cancel 1000 matches.
                boolean timestampMatch = (cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp);
                // Cancel request is from unknown or matching item
                if (fromUri == null || (fromUri.length() > 0) && fromUri.equals(sourceUri) && timestampMatch) {
                    cancelled = true;
                    if (listener != null) {
                        listener.cancelled = true;
                    }
                    broadcastCancelled(sourceUri, intent);
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Provides a Progress reporter/listener class for the file download.
     */
    final class ProgressReporter implements HttpUtils.ProgressListener {

        /**
         * Constructs a new ProgressReporter instance.
         */
        ProgressReporter(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        private String fromUri;
        private Intent intent;
        private long totalBytes;

        volatile boolean cancelled;

        @Override
        public final int getBufferSize() {
            // Five percent of the total size, but at least 2 MB.
            return Math.max((int)((double)totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean isCancelled(long progressBytes) {
            if (!cancelled) {
                // Update progress via broadcast
                Intent progress = new Intent();
                progress.setAction(BROADCAST_PROGRESS);
                progress.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) progress.putExtras(intent.getExtras());
                progress.putExtra(EXTRA_FROM_URI, fromUri);
                progress.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                progress.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(progress);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
