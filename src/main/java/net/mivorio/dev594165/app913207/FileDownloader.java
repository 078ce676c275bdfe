/*
 * Downloads one URI per queued intent to a file, reporting DOWNLOADING, PROGRESS, DOWNLOADED,
 * ERROR and CANCELLED as local broadcasts that copy the caller's extras and add FROM_URI.
 * onHandleIntent runs on the worker thread, records fromUri and timestamp in volatile fields, and
 * calls downloadFile, which holds a WiFi lock while HttpDownloader writes the file and reports to
 * a DownloadProgress listener. A CANCEL intent is acted on in onStartCommand on the main thread by
 * setting the cancelled flags that the listener returns to stop the transfer; onDestroy sets the
 * same flags. broadcastManager is set in onCreate, which must run before any broadcast.
 */
package net.mivorio.dev594165.app913207;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    LocalBroadcastManager broadcastManager;
    /**
     * Listener of the current download, replaced on each downloadFile call; onStartCommand and
     * onDestroy reach it to flag a cancel.
     */
    DownloadProgress progressListener;
    /**
     * Set by a matching CANCEL or by onDestroy and not cleared anywhere in this class, so
     * onHandleIntent reports CANCELLED for every intent it finishes afterwards.
     */
    private volatile boolean cancelled;
    /**
     * TIMESTAMP extra of the download being handled, 0 when absent; a CANCEL carrying an older
     * non-zero timestamp is ignored.
     */
    private volatile long timestamp;
    private volatile String fromUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file on success or when an existing file is kept, and null for null
     * arguments or after an IOException, which is reported as ERROR. A directory toPath gets a
     * file name guessed from the URI's path, for example ".../docs/a.pdf" gives "a.pdf" inside
     * that directory.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (fromUri == null || toPath == null) return null;

        File toLocation = new File(toPath);

        if (toLocation.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toLocation = new File(toLocation, filename);
        }

        // keep an existing file unless overwriting is requested
        if (!overwrite && toLocation.exists()) {
            // Returns early without a DOWNLOADING broadcast; onHandleIntent still sends DOWNLOADED
            // for the existing file.
            return toLocation;
        }

        WifiManager.WifiLock wl = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wl != null) {
                // Not reference-counted, so the single release in finally frees the lock however
                // often acquire ran.
                wl.setReferenceCounted(false);
                try {
                    wl.acquire();
                } catch (UnsupportedOperationException uoe) {
                    // A failed acquire is only logged; the download proceeds without the lock.
                    uoe.printStackTrace();
                }
            }
            String absolutePath = toLocation.getAbsolutePath();
            broadcastManager.sendBroadcast(
                    new Intent()
                            .setAction("net.mivorio.dev594165.app913207.FileDownloader.broadcast.DOWNLOADING")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtras(intent == null ? new Bundle() : intent.getExtras())
                            .putExtra("net.mivorio.dev594165.app913207.extra.FROM_URI", fromUri)
                            .putExtra("net.mivorio.dev594165.app913207.extra.TO_PATH", absolutePath)
            );

            // The copied intent lets each PROGRESS broadcast carry the caller's extras.
            progressListener = new DownloadProgress(fromUri, new Intent(intent));
            // When the listener asks to stop, this may return normally, so onHandleIntent checks
            // cancelled before trusting the returned file.
            HttpDownloader.download(fromUri, toLocation, acceptHeader, unacceptableMimeTypes, progressListener);

            return toLocation;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), intent);
        } finally {
            // Checked because acquire may have failed or the lock may be absent.
            if (wl != null && wl.isHeld()) {
                wl.release();
            }
        }

        return null;

    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        broadcastManager.sendBroadcast(
                new Intent()
                        .setAction("net.mivorio.dev594165.app913207.FileDownloader.broadcast.CANCELLED")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtras(intent == null || intent.getExtras() == null ? new Bundle() : intent.getExtras())
                        .putExtra("net.mivorio.dev594165.app913207.extra.FROM_URI", fromUri)
        );
    }

    /**
     * ERROR_MESSAGE is whatever text the caller passes, which may be null when an exception has no
     * message.
     */
    private void broadcastError(String fromUri, String message, Intent intent) {
        broadcastManager.sendBroadcast(
                new Intent()
                        .setAction("net.mivorio.dev594165.app913207.FileDownloader.broadcast.ERROR")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtras(intent == null || intent.getExtras() == null ? new Bundle() : intent.getExtras())
                        .putExtra("net.mivorio.dev594165.app913207.extra.FROM_URI", fromUri)
                        .putExtra("net.mivorio.dev594165.app913207.extra.ERROR_MESSAGE", message)
        );
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Lets a download still in progress stop at its next progress callback.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was acted on in onStartCommand; it is queued only so the service stops in turn.
        if ("net.mivorio.dev594165.app913207.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        fromUri = intent.getStringExtra("net.mivorio.dev594165.app913207.extra.FROM_URI");
        // Missing timestamp defaults to 0, which turns off the age check in onStartCommand.
        timestamp = intent.getLongExtra("net.mivorio.dev594165.app913207.extra.TIMESTAMP", 0);

        String toPath = intent.getStringExtra("net.mivorio.dev594165.app913207.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("net.mivorio.dev594165.app913207.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("net.mivorio.dev594165.app913207.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is the default unless the caller passes false.
        boolean overwrite = intent.getBooleanExtra("net.mivorio.dev594165.app913207.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null) {
            // fromUri may be null here, so the ERROR broadcast can carry a null FROM_URI.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            File downloaded = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Checked before the result, so a cancelled download reports CANCELLED even when a
            // file came back.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (downloaded != null) {
                String absolutePath = downloaded.getAbsolutePath();
                broadcastManager.sendBroadcast(
                        new Intent()
                                .setAction("net.mivorio.dev594165.app913207.FileDownloader.broadcast.DOWNLOADED")
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .putExtras(intent == null ? new Bundle() : intent.getExtras())
                                .putExtra("net.mivorio.dev594165.app913207.extra.FROM_URI", fromUri)
                                .putExtra("net.mivorio.dev594165.app913207.extra.TO_PATH", absolutePath)
                );
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null when the system restarts the service.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("net.mivorio.dev594165.app913207.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("net.mivorio.dev594165.app913207.extra.FROM_URI");
                long extraTimestamp = intent.getLongExtra("net.mivorio.dev594165.app913207.extra.TIMESTAMP", 0);
                boolean match = true;
                // both extra timestamp and local timestamp non-zero and extra timestamp older than local timestamp then do not cancel
                if (extraTimestamp != 0 && timestamp != 0 && extraTimestamp < timestamp) {
                    match = false;
                }

                // A CANCEL without FROM_URI cancels whatever is current; an empty FROM_URI cancels
                // nothing; otherwise it must equal the current URI and pass the timestamp check.
                if (fromUri == null || (fromUri.length() > 0 && (fromUri.equals(this.fromUri) && match))) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(this.fromUri, intent);
                    // Stopping leads to onDestroy, which sets the same cancel flags again.
                    stopSelf();
                }
            }
        }

        // The super call queues the intent for onHandleIntent; this includes the CANCEL intent,
        // which onHandleIntent then skips.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Created for each download; it turns HttpDownloader callbacks into PROGRESS broadcasts and
     * tells the downloader when to stop.
     */
    private final class DownloadProgress implements HttpDownloader.DownloadListener {
        boolean cancelled;
        private String fromUri;
        private Intent intent;
        /**
         * Stays 0 until setTotalBytes is called, so early PROGRESS broadcasts report a total of 0.
         */
        private long totalBytes;

        DownloadProgress(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getBufferSize() {
            // 5% of the total size, but at least 2 MiB: 100 MB gives 5 MB, while 10 MB or an
            // unknown size of 0 gives 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long bytesTransferred) {
            // return true to cancel download

            if (!cancelled) {
                broadcastManager.sendBroadcast(
                        new Intent()
                                .setAction("net.mivorio.dev594165.app913207.FileDownloader.broadcast.PROGRESS")
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .putExtras(intent == null ? new Bundle() : intent.getExtras())
                                .putExtra("net.mivorio.dev594165.app913207.extra.FROM_URI", fromUri)
                                .putExtra("net.mivorio.dev594165.app913207.extra.PROGRESS_BYTES", bytesTransferred)
                                .putExtra("net.mivorio.dev594165.app913207.extra.TOTAL_BYTES", totalBytes)
                );
            }

            // Once cancelled, no more PROGRESS intents go out, and returning true asks the
            // downloader to stop. A cancel that came before this listener was made is seen
            // through the service's own flag.
            return cancelled || FileDownloader.this.cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // The stored size feeds both getBufferSize and the TOTAL_BYTES extra of later PROGRESS
            // broadcasts.
            this.totalBytes = totalBytes;
        }
    }
}
