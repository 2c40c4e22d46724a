package com.renrilin.ticktokofflinemusic;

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

/**
 * An {@link IntentService} subclass for handling asynchronous file downloading requests in a
 * background thread, with progress reporting and cancellation.
 */
public class FileDownloader extends IntentService {

    /**
     * An IntentService must always have a constructor that calls the super constructor.
     */
    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    // Used to broadcast local intents about the progress we're making
    LocalBroadcastManager broadcastManager;

    // For letting the download be cancelled
    private volatile boolean cancelled;
    /**
     * Read by onStartCommand to match cancel requests against the download that onHandleIntent
     * runs; volatile because those two run on different threads.
     */
    private volatile String currentUri;
    private volatile long lastTimestamp;

    // Reports progress and lets the running transfer be cancelled at any time; volatile because
    // the worker sets it while onStartCommand and onDestroy read it on the main thread.
    volatile ProgressListener progressListener;
    // Set once onStartCommand has broadcast a cancellation, so the worker does not repeat it.
    private volatile boolean cancelBroadcast;

    /**
     * Bridges transfer callbacks to local progress broadcasts. Its cancelled flag is set from
     * onDestroy and onStartCommand while the transfer runs on the worker thread.
     */
    private final class ProgressListener implements FileTransfer.ProgressCallback {

        private String fileUri;
        private Intent originalIntent;
        private long totalBytes;
        volatile boolean cancelled;

        ProgressListener(final String fileUri, final Intent originalIntent) {
            this.fileUri = fileUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final boolean onProgress(final long progressBytes) {
            if(!cancelled) {
                broadcastProgress(this.fileUri, progressBytes, this.totalBytes, this.originalIntent);
            }
            // True reports the cancellation to the transfer. Once cancelled, no further progress
            // is broadcast.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(final long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getChunkSize() {
            // The chunk is 5% of the total, but never under 2 MiB. For example, 100 MB gives 5 MB,
            // while 10 MB or an unset total of 0 gives 2 MiB.
            return Math.max((int)(this.totalBytes * 0.05), 2 * 1024 * 1024);
        }
    }

    /**
     * Returns the local file, or null on null arguments or an I/O failure. Only the I/O case
     * broadcasts an error here. The filename exception propagates to the caller.
     */
    private File downloadFile(final String fileUri, final String filePath, String acceptHeader, Collection<String> unacceptableMimeTypes,
                              boolean overwrite, Intent originalIntent) {

        if(fileUri == null || filePath == null) {
            return null;
        }

        // Create a new file object with the path we're caching the file at.
        File file = new File(filePath);

        // If filePath is a directory, generate a filename to make the directory into
        // a file.
        if(file.isDirectory()) {
            // The filename comes from the URL alone, since no content disposition or MIME type is
            // passed.
            String fileName = URLUtil.guessFileName(fileUri, null, null);
            if(fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, fileName);
        }

        // Keep an existing file unless overwriting was requested
        if(!overwrite && file.exists()) {
            // The file is returned without a DOWNLOADING broadcast, and the caller still reports
            // it as downloaded.
            return file;
        }

        // Get the Wifi Manager from the system services
        WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            // Prevent Wifi interruptions
            if(wifiLock != null) {
                // Call the setReferenceCounted method first with false as an argument;
                // by default, a WifiLock instance is reference-counted. Reference-counting in
                // this case means that the acquire() and release() calls must be
                // balanced in order for it to be released.
                wifiLock.setReferenceCounted(false);

                // Attempt to acquire the WifiLock,
                // lets the wifi radio stay on until the download finishes
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // Failing to acquire the lock is logged and the download proceeds without it.
                    e.printStackTrace();
                }
            }
            String filePathString = file.getAbsolutePath();
            broadcastDownloading(fileUri, filePathString, originalIntent);

            // Transfer the remote file to the local file
            progressListener = new ProgressListener(fileUri, new Intent(originalIntent));
            // The listener is kept in a field so a cancel request or onDestroy can flag it
            // mid-transfer. It carries a copy of the intent, not the original.
            FileTransfer.transfer(fileUri, file, acceptHeader, unacceptableMimeTypes, progressListener);
            return file;

        } catch (IOException e) {

            e.printStackTrace();
            // Only IOException is turned into an error broadcast. The null return tells
            // onHandleIntent not to report success.
            broadcastError(fileUri, e.getMessage(), originalIntent);
            return null;

        } finally {
            // Release the Wifi Lock, which lets the radio go back to sleep
            if(wifiLock != null && wifiLock.isHeld()) {
                // isHeld guards the case where acquire was unsupported and the lock was never
                // taken.
                wifiLock.release();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The service may be destroyed mid-download, so both flags are set for the running
        // transfer to see.
        cancelled = true;
        if(progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A cancel request was handled in onStartCommand, and has nothing left to do here.
        if ("com.renrilin.ticktokofflinemusic.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }

        currentUri = intent.getStringExtra("com.renrilin.ticktokofflinemusic.extra.FROM_URI");
        lastTimestamp = intent.getLongExtra("com.renrilin.ticktokofflinemusic.extra.TIMESTAMP", 0);
        String filePath = intent.getStringExtra("com.renrilin.ticktokofflinemusic.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.renrilin.ticktokofflinemusic.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.renrilin.ticktokofflinemusic.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting defaults to true when the extra is absent.
        boolean overwriteExisting = intent.getBooleanExtra("com.renrilin.ticktokofflinemusic.extra.OVERWRITE", true);

        if(currentUri != null && filePath != null) {

            // Download and get the file object
            File file = downloadFile(currentUri, filePath, acceptHeader, unacceptableMimeTypes, overwriteExisting, intent);

            // Cancellation is checked first, so a file returned by a cancelled transfer is
            // reported as cancelled, not downloaded, unless onStartCommand reported it already.
            if(cancelled) {
                if (!cancelBroadcast) {
                    broadcastCancelled(currentUri, intent);
                }
                return;
            }

            // A null file means the download failed and an error was already broadcast.
            if (file != null) {
                broadcastDownloaded(currentUri, file.getAbsolutePath(), intent);
            }
        }
        else {
            // Either the URI or the path is missing, so the URI in this broadcast may be null.
            broadcastError(currentUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel requests are handled here, outside the worker queue, so they can reach the
            // download already running.
            if (action != null && action.equals("com.renrilin.ticktokofflinemusic.FileDownloader.action.CANCEL")) {
                String uri = intent.getStringExtra("com.renrilin.ticktokofflinemusic.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.renrilin.ticktokofflinemusic.extra.TIMESTAMP", 0);
                // Ignore cancel requests older than the current download
                boolean shouldCancel = timestamp == 0 || lastTimestamp == 0 || timestamp >= lastTimestamp;
                // A null URI cancels whatever is running. An empty URI never matches.
                if (uri == null || (uri.length() > 0 && uri.equals(currentUri) && shouldCancel)) {
                    // Set before cancelled, so the worker that sees cancelled leaves the
                    // broadcast below to this thread.
                    cancelBroadcast = true;
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(currentUri, intent);
                    stopSelf();
                }
            }
        }
        // Every intent, cancel or not, is still passed on to IntentService.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Broadcasts progress information about the transfer of bytes from server to device.
     * @param fromUri Original file URI
     * @param progressBytes Bytes read so far
     * @param totalBytes Total bytes to read
     * @param originalIntent Original intent retrieved from the invoking context
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {

        Intent localIntent = new Intent();
        localIntent.setAction("com.renrilin.ticktokofflinemusic.FileDownloader.broadcast.PROGRESS");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Include the extras passed in to the original intent
        if(originalIntent != null && originalIntent.getExtras() != null) {
            localIntent.putExtras(originalIntent.getExtras());
        }

        // These are put after the copied extras, so they replace same-named keys from the original
        // intent. The other broadcasts follow the same order.
        localIntent.putExtra("com.renrilin.ticktokofflinemusic.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.renrilin.ticktokofflinemusic.extra.PROGRESS_BYTES", progressBytes);
        localIntent.putExtra("com.renrilin.ticktokofflinemusic.extra.TOTAL_BYTES", totalBytes);

        // Broadcasts the Intent to receivers in this app.
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Broadcasts a "downloading" message
     * @param fromUri Original file URI
     * @param toPath Path to store file on the device
     * @param originalIntent Original intent retrieved from the invoking context
     */
    private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {

        Intent localIntent = new Intent();
        localIntent.setAction("com.renrilin.ticktokofflinemusic.FileDownloader.broadcast.DOWNLOADING");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Include the extras passed in to the original intent
        if(originalIntent != null && originalIntent.getExtras() != null) {
            localIntent.putExtras(originalIntent.getExtras());
        }

        localIntent.putExtra("com.renrilin.ticktokofflinemusic.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.renrilin.ticktokofflinemusic.extra.TO_PATH", toPath);

        // Broadcasts the Intent to receivers in this app.
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Broadcasts a "downloaded" message
     * @param fromUri Original file URI
     * @param toPath Path to store file on the device
     * @param originalIntent Original intent retrieved from the invoking context
     */
    private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {

        Intent localIntent = new Intent();
        localIntent.setAction("com.renrilin.ticktokofflinemusic.FileDownloader.broadcast.DOWNLOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Include the extras passed in to the original intent
        if(originalIntent != null && originalIntent.getExtras() != null) {
            localIntent.putExtras(originalIntent.getExtras());
        }

        localIntent.putExtra("com.renrilin.ticktokofflinemusic.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.renrilin.ticktokofflinemusic.extra.TO_PATH", toPath);

        // Broadcasts the Intent to receivers in this app.
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Broadcasts a "download cancelled" message
     * @param fromUri Original file URI
     * @param originalIntent Original intent retrieved from the invoking context
     */
    private void broadcastCancelled(String fromUri, Intent originalIntent) {

        Intent localIntent = new Intent();
        localIntent.setAction("com.renrilin.ticktokofflinemusic.FileDownloader.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Include the extras passed in to the original intent
        if(originalIntent != null && originalIntent.getExtras() != null) {
            localIntent.putExtras(originalIntent.getExtras());
        }

        localIntent.putExtra("com.renrilin.ticktokofflinemusic.extra.FROM_URI", fromUri);

        // Broadcasts the Intent to receivers in this app.
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Broadcasts an error message
     * @param fromUri Original file URI
     * @param errorMessage Error message
     * @param originalIntent Original intent retrieved from the invoking context
     */
    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {

        Intent localIntent = new Intent();
        localIntent.setAction("com.renrilin.ticktokofflinemusic.FileDownloader.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Include the extras passed in to the original intent
        if(originalIntent != null && originalIntent.getExtras() != null) {
            localIntent.putExtras(originalIntent.getExtras());
        }

        localIntent.putExtra("com.renrilin.ticktokofflinemusic.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.renrilin.ticktokofflinemusic.extra.ERROR_MESSAGE", errorMessage);

        // Broadcasts the Intent to receivers in this app.
        broadcastManager.sendBroadcast(localIntent);
    }
}
