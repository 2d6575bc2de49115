/*
 * Download requests run one at a time on the IntentService worker thread in onHandleIntent, while
 * onStartCommand runs on the main thread as each intent arrives. The two threads share only
 * cancelTimes, which is why it is a ConcurrentHashMap. Before starting, a request is checked
 * against that map. If it was cancelled while queued it gets CANCELLED. Otherwise it gets
 * DOWNLOADING, then PROGRESS while bytes arrive, then CANCELLED, ERROR or DOWNLOADED.
 */
package com.jalvevel.newalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// Downloads FROM_URI to TO_PATH over HTTP, one request after the other, and broadcasts
// DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR, each with the request's extras.
// A CANCEL action sent through onStartCommand() stops the download of its FROM_URI.

public class FileDownloader extends IntentService {
    /**
     * Time of the latest CANCEL for each URL. A download requested at or before that time is
     * cancelled, running or queued; a request made after it still runs.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    /**
     * Set in onCreate, which runs before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager localBroadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Handled here, because onHandleIntent() only runs after the download in progress is done
        if (intent != null && "com.jalvevel.newalbum.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String url = intent.getStringExtra("com.jalvevel.newalbum.extra.FROM_URI");
            if (url != null) {
                // A CANCEL without TIMESTAMP uses the current time, so it stops every request for
                // that URL made up to now. A request without TIMESTAMP counts as time 0, so any
                // CANCEL of its URL stops it.
                cancelTimes.put(url, intent.getLongExtra("com.jalvevel.newalbum.extra.TIMESTAMP",
                        System.currentTimeMillis()));
            }
        }
        // The CANCEL intent also joins the IntentService queue; onHandleIntent drops it when it
        // comes up.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * For example, a cancel at 1000 stops a request stamped 900 or 1000, but one stamped 1100
     * runs. Entries stay in the map, so later CANCELs of a URL overwrite its time.
     */
    private boolean isCancelled(String url, long timestamp) {
        Long cancelTime = cancelTimes.get(url);
        return cancelTime != null && cancelTime >= timestamp;
    }

    // A result broadcast carrying the request's extras
    private Intent result(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Each broadcast therefore carries the FROM_URI, TO_PATH and TIMESTAMP of its own request.
        intent.putExtras(request.getExtras());
        return intent;
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null || "com.jalvevel.newalbum.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        final String fromUri = intent.getStringExtra("com.jalvevel.newalbum.extra.FROM_URI");
        final String toPath = intent.getStringExtra("com.jalvevel.newalbum.extra.TO_PATH");
        final long timestamp = intent.getLongExtra("com.jalvevel.newalbum.extra.TIMESTAMP", 0L);

        if (isCancelled(fromUri, timestamp)) { // Cancelled while queued
            localBroadcastManager.sendBroadcast(result("com.jalvevel.newalbum.FileDownloader.broadcast.CANCELLED", intent));
            return;
        }
        localBroadcastManager.sendBroadcast(result("com.jalvevel.newalbum.FileDownloader.broadcast.DOWNLOADING", intent));

        String error = null;
        boolean cancelled = false;
        File file = new File(toPath);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra("com.jalvevel.newalbum.extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);

            int code = connection.getResponseCode();
            String type = connection.getContentType();
            // "Text/HTML; charset=UTF-8" becomes "text/html", so UNACCEPTABLE_MIME_TYPES entries
            // must be lowercase and without parameters to match.
            type = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
            ArrayList<String> unacceptable = intent
                    .getStringArrayListExtra("com.jalvevel.newalbum.extra.UNACCEPTABLE_MIME_TYPES");
            if (code != HttpURLConnection.HTTP_OK) {
                error = getString(R.string.error_download_http, code, connection.getResponseMessage());
            } else if (unacceptable != null && unacceptable.contains(type)) {
                // Likely an error page instead of the file
                error = getString(R.string.error_download_type, type);
            } else {
                long total = connection.getContentLength(); // -1 when unknown
                // Creates any missing folders on the way to TO_PATH before the file is opened.
                file.getParentFile().mkdirs();
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    long done = 0, lastReport = 0;
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        // Checked after each read returns, so a stalled read delays cancelling by
                        // up to the 30 second read timeout. The chunk just read is not written.
                        if (isCancelled(fromUri, timestamp)) {
                            cancelled = true;
                            break;
                        }
                        out.write(buffer, 0, n);
                        done += n;
                        long now = System.currentTimeMillis();
                        // lastReport starts at 0, so the first chunk always sends a PROGRESS.
                        if (now - lastReport >= 500) { // At most two updates a second
                            lastReport = now;
                            Intent progress = result("com.jalvevel.newalbum.FileDownloader.broadcast.PROGRESS", intent);
                            progress.putExtra("com.jalvevel.newalbum.extra.PROGRESS_BYTES", done);
                            // An unknown length (-1) is sent as 0, so a TOTAL_BYTES of 0 means the
                            // size is not known.
                            progress.putExtra("com.jalvevel.newalbum.extra.TOTAL_BYTES", Math.max(total, 0L));
                            localBroadcastManager.sendBroadcast(progress);
                        }
                    }
                } finally {
                    // The output is closed first, so the written bytes are flushed to the file
                    // even when closing the input fails.
                    out.close();
                    in.close();
                }
            }
        } catch (IOException ex) {
            // This covers a malformed URL, connect and read timeouts, and write failures. The
            // exception's own text is used when it has no message.
            error = getString(R.string.error_download_failed,
                    ex.getMessage() != null ? ex.getMessage() : ex.toString());
        } finally {
            if (connection != null) connection.disconnect();
        }

        if (cancelled || error != null) {
            // This also runs when an HTTP status or type error came before the file was opened;
            // deleting a missing file does nothing.
            file.delete(); // No partial file is left behind
        }
        // Checked before error. If closing the streams throws after a cancel, both flags are set
        // and the request still reports CANCELLED.
        if (cancelled) {
            localBroadcastManager.sendBroadcast(result("com.jalvevel.newalbum.FileDownloader.broadcast.CANCELLED", intent));
        } else if (error != null) {
            Intent failed = result("com.jalvevel.newalbum.FileDownloader.broadcast.ERROR", intent);
            failed.putExtra("com.jalvevel.newalbum.extra.ERROR_MESSAGE", error);
            localBroadcastManager.sendBroadcast(failed);
        } else {
            localBroadcastManager.sendBroadcast(result("com.jalvevel.newalbum.FileDownloader.broadcast.DOWNLOADED", intent));
        }
    }
}
