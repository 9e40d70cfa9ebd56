package com.Jalteria.sholawatallahulkafipelancarrezekioffline;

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
 * An {@link IntentService} subclass for handling asynchronous background download operations.
 */
public class FileDownloader extends IntentService {

    // Broadcasts
    private static final String BROADCAST_INTENT_ACTION_DOWNLOADING =
        "com.Jalteria.sholawatallahulkafipelancarrezekioffline.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_INTENT_ACTION_PROGRESS =
        "com.Jalteria.sholawatallahulkafipelancarrezekioffline.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_INTENT_ACTION_DOWNLOADED =
        "com.Jalteria.sholawatallahulkafipelancarrezekioffline.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_INTENT_ACTION_CANCELLED =
        "com.Jalteria.sholawatallahulkafipelancarrezekioffline.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_INTENT_ACTION_ERROR =
        "com.Jalteria.sholawatallahulkafipelancarrezekioffline.FileDownloader.broadcast.ERROR";

    private static final String BROADCAST_INTENT_EXTRA_FROM_URI =
        "com.Jalteria.sholawatallahulkafipelancarrezekioffline.extra.FROM_URI";
    private static final String BROADCAST_INTENT_EXTRA_TO_PATH =
        "com.Jalteria.sholawatallahulkafipelancarrezekioffline.extra.TO_PATH";
    private static final String BROADCAST_INTENT_EXTRA_PROGRESS_BYTES =
        "com.Jalteria.sholawatallahulkafipelancarrezekioffline.extra.PROGRESS_BYTES";
    private static final String BROADCAST_INTENT_EXTRA_TOTAL_BYTES =
        "com.Jalteria.sholawatallahulkafipelancarrezekioffline.extra.TOTAL_BYTES";
    private static final String BROADCAST_INTENT_EXTRA_ERROR_MESSAGE =
        "com.Jalteria.sholawatallahulkafipelancarrezekioffline.extra.ERROR_MESSAGE";
    
    // Intents
    private static final String INTENT_ACTION_CANCEL = 
        "com.Jalteria.sholawatallahulkafipelancarrezekioffline.FileDownloader.action.CANCEL";
    private static final String INTENT_IN_EXTRA_TO_PATH =
        "com.Jalteria.sholawatallahulkafipelancarrezekioffline.extra.TO_PATH";
    private static final String INTENT_IN_EXTRA_ACCEPT_HEADER =
        "com.Jalteria.sholawatallahulkafipelancarrezekioffline.extra.ACCEPT_HEADER";
    private static final String INTENT_IN_EXTRA_UNACCEPTABLE_MIME_TYPES =
        "com.Jalteria.sholawatallahulkafipelancarrezekioffline.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String INTENT_IN_EXTRA_OVERWRITE =
        "com.Jalteria.sholawatallahulkafipelancarrezekioffline.extra.OVERWRITE";
    private static final String INTENT_IN_EXTRA_TIMESTAMP =
        "com.Jalteria.sholawatallahulkafipelancarrezekioffline.extra.TIMESTAMP";

    /**
     * Written by onHandleIntent on the worker thread and read by onStartCommand on the main
     * thread; volatile makes the current download visible to cancel requests.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    DownloadProgressListener progressListener;
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast below goes through this local manager, so only receivers inside this app
        // process get them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Setting both flags stops further progress broadcasts and makes onHandleIntent report the
        // download as cancelled rather than downloaded.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(INTENT_ACTION_CANCEL)) {
                final String fromUri = intent.getStringExtra(BROADCAST_INTENT_EXTRA_FROM_URI);
                final long specificTimestamp = intent.getLongExtra(INTENT_IN_EXTRA_TIMESTAMP, 0);

                // the cancellation applies unless it is older than the current download
                final boolean isForMe = specificTimestamp == 0 || timestamp == 0 || specificTimestamp >= timestamp;

                // a missing FROM_URI cancels any download; otherwise it has to match our current download
                if (fromUri == null || fromUri.length() > 0 && fromUri.equals(this.fromUri) && isForMe) {
                    // The timestamp check only guards the URI branch because && binds tighter than
                    // ||, so a null FROM_URI cancels even a newer download. Example: a cancel
                    // stamped 100 against a download stamped 200 is ignored, while 0 on either
                    // side always matches.
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    
                    // send a broadcast notification that the download was cancelled
                    broadcastCancelled(this.fromUri, intent);

                    // Stopping an IntentService also drops requests still queued behind the
                    // current one.
                    stopSelf();
                }
            }
        }
        // Every intent, cancel requests included, is passed on so it is queued for onHandleIntent
        // on the worker thread, which ignores the cancel requests.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs one request at a time on the worker thread. A returned file is reported as downloaded,
     * including an existing file kept when OVERWRITE is false. A null result means an error was
     * already broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (INTENT_ACTION_CANCEL.equals(intent.getAction()))
            return;

        // collect all passed parameters
        fromUri = intent.getStringExtra(BROADCAST_INTENT_EXTRA_FROM_URI);
        // 0 means no timestamp, which lets any cancel request for this URI apply.
        timestamp = intent.getLongExtra(INTENT_IN_EXTRA_TIMESTAMP, 0);
        final String toPath = intent.getStringExtra(INTENT_IN_EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(INTENT_IN_EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(INTENT_IN_EXTRA_UNACCEPTABLE_MIME_TYPES);
        // A missing OVERWRITE extra means an existing file is replaced.
        final boolean overwrite = intent.getBooleanExtra(INTENT_IN_EXTRA_OVERWRITE, true);

        // validate individual parameters and broadcast an error if any are missing
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // download it
        final File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // if we were cancelled, we're done here
        if (cancelled) {
            // Checked after the download returns, so cancellation wins even if a file came back,
            // and DOWNLOADED is never sent for it.
            broadcastCancelled(fromUri, intent);
            return;
        }

        // if we succeded, broadcast the completion
        if (downloadedFile != null)
            broadcastDownloaded(fromUri, downloadedFile.getAbsolutePath(), intent);
    }

    // handles the actual downloading, including providing feedback via broadcast intents
    // and determining a file name if only a directory was provided
    // and considering whether an existing file should be overwritten or not
    private File downloadFile(final String fromUri,
                              final String toPath,
                              final String acceptHeader,
                              final Collection<String> unacceptableMimeTypes,
                              final boolean overwrite,
                              final Intent intent) {
        // if we were missing anything necessary, bail
        if (fromUri == null || toPath == null) {
            return null;
        }

        // create the File represented by toPath
        File toFile = new File(toPath);

        // make sure we have a filename if toPath points to a directory
        if (toFile.isDirectory()) {
            // The name is guessed from the URL alone. The exception below is not an IOException,
            // so the catch further down does not turn it into an error broadcast.
            final String guessedFilename = URLUtil.guessFileName(fromUri, null, null);
            if (guessedFilename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));

            toFile = new File(toFile, guessedFilename);
        }

        // if we don't want to overwrite an existing file, we're done. go home.
        if (!overwrite && toFile.exists())
            return toFile;

        final WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        final WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            // keep the wifi awake while downloading
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally fully frees the lock.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            // make sure toPath contains the full path of the downloaded file
            final String finalToPath = toFile.getAbsolutePath();

            // send a broadcast notification that the download is starting
            broadcastDownloading(fromUri, finalToPath, intent);

            // create a listener that will send broadcast notifications about the download's progress as it progresses
            progressListener = new DownloadProgressListener(fromUri, new Intent(intent));

            if (fromUri == null)
                throw new IllegalArgumentException("spec cannot be null");

            // open the connection, reject unacceptable content types and save the response to toFile
            final HttpURLConnection connection = DownloadUtils.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                // FileNotFoundException is an IOException, so a rejected content type ends as an
                // error broadcast and a null result.
                if (unacceptableMimeTypes != null && DownloadUtils.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                    connection.disconnect();
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                DownloadUtils.saveToFile(connection, toFile, progressListener);
            }
            return toFile;
        } catch (IOException e) {
            // send a broadcast notification informing all that the download could not be completed for some reason
            e.printStackTrace();

            // The message can be null, in which case ERROR_MESSAGE is sent as null.
            broadcastError(fromUri, e.getMessage(), intent);
        } finally {
            // Runs on every exit path, including exceptions the catch above does not handle.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        // if we got here, the file could not be downloaded successfully and the errors have already been broadcast
        // so return null to indicate this
        return null;
    }

    // sends a broadcast indicating that the download has started
    private void broadcastDownloading(String fromUri, String toPath, Intent intent) {
        // Request extras are copied first so the explicit FROM_URI and TO_PATH below override
        // them. TO_PATH shares its key with the request extra, so receivers see the resolved file
        // path, not a directory that may have been passed in.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_INTENT_ACTION_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            broadcastIntent.putExtras(intent.getExtras());
        broadcastIntent.putExtra(BROADCAST_INTENT_EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(BROADCAST_INTENT_EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // sends a broadcast indicating that the download has completed successfully
    private void broadcastDownloaded(String fromUri, String toPath, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_INTENT_ACTION_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            broadcastIntent.putExtras(intent.getExtras());
        broadcastIntent.putExtra(BROADCAST_INTENT_EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(BROADCAST_INTENT_EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // sends a broadcast indicating that the download has been cancelled
    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_INTENT_ACTION_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            broadcastIntent.putExtras(intent.getExtras());
        broadcastIntent.putExtra(BROADCAST_INTENT_EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // sends a broadcast indicating that an error has occurred
    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_INTENT_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            broadcastIntent.putExtras(intent.getExtras());
        broadcastIntent.putExtra(BROADCAST_INTENT_EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(BROADCAST_INTENT_EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // a class that coordinates updating download progress based on byte streams to the user
    final class DownloadProgressListener implements DownloadUtils.ProgressListener {
        boolean cancelled = false;
        private String fromUri;
        private long totalBytes;
        private Intent intent;

        DownloadProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_INTENT_ACTION_PROGRESS);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null)
                    broadcastIntent.putExtras(intent.getExtras());
                broadcastIntent.putExtra(BROADCAST_INTENT_EXTRA_FROM_URI, fromUri);
                broadcastIntent.putExtra(BROADCAST_INTENT_EXTRA_PROGRESS_BYTES, progressBytes);
                // Stays 0 until setTotalBytes is called.
                broadcastIntent.putExtra(BROADCAST_INTENT_EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        /**
         * Example: a 100 MB total gives 5,242,880 bytes. A 10 MB total gives 524,288, so the
         * 2,097,152-byte floor applies, as it also does when totalBytes is 0. Past about 43 GB the
         * cast to int caps at Integer.MAX_VALUE.
         */
        @Override
        public final int getBufferSize() {
            //hitung buffer sebesar 5% dari totalBytes
            //dengan size buffer minimal 2 MB
            return Math.max((int)(totalBytes * 0.05), 2097152);
        }
    }
}
