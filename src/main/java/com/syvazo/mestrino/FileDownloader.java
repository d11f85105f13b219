/*
 * Runs downloads one after another on the IntentService worker thread. Cancel requests are caught
 * in onStartCommand on the main thread, so they take effect during a running download instead of
 * waiting behind it in the queue. A cancel records a time per URI. A download checks that time
 * before it starts, after each read and at the end, and counts as cancelled when the cancel time
 * is at or after its own TIMESTAMP. Data goes to TO_PATH.part and is renamed onto the target only
 * on success.
 */
package com.syvazo.mestrino;

import android.app.IntentService;
import android.content.Intent;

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

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, refusing the UNACCEPTABLE_MIME_TYPES.
 * Every broadcast (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) carries the request's
 * extras. A CANCEL ends the downloads of its URI requested before its TIMESTAMP.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.syvazo.mestrino.extra.";
    private static final String CANCEL_ACTION = "com.syvazo.mestrino.FileDownloader.action.CANCEL";
    private static final long PROGRESS_INTERVAL_MILLIS = 500L;

    /** The latest cancel time of each URI; set on the main thread while a download runs. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
            // A cancel without TIMESTAMP uses the current time, so it stops every request of that
            // URI stamped up to now. The cancel intent is still queued and is dropped in
            // onHandleIntent.
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
        // A request without TIMESTAMP counts as stamped 0, so any cancel of its URI stops it. For
        // example, a cancel at 1000 stops requests stamped 900 or 1000 but not one stamped 1100.
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA + "TIMESTAMP", 0L);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (CANCEL_ACTION.equals(intent.getAction())) {
            // The cancel was already recorded in onStartCommand, so its turn in the queue does
            // nothing.
            return;
        }

        if (isCancelled(intent)) {
            broadcast("CANCELLED", intent);
            return;
        }

        File target = new File(intent.getStringExtra(EXTRA + "TO_PATH"));

        // Without OVERWRITE an existing target counts as done and is reported DOWNLOADED without
        // any network access.
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists()) {
            broadcast("DOWNLOADED", intent);
            return;
        }

        broadcast("DOWNLOADING", intent);
        // Writing to a separate .part file means the target never holds a partial download.
        File partial = new File(target.getPath() + ".part");

        try {
            if (download(intent, partial)) {
                // A failed rename goes to the catch below, which deletes the part file and reports
                // ERROR.
                if (!partial.renameTo(target)) {
                    throw new IOException("Unable to write " + target);
                }

                broadcast("DOWNLOADED", intent);
            } else {
                partial.delete();
                broadcast("CANCELLED", intent);
            }
        } catch (IOException e) {
            partial.delete();
            // The error broadcast carries a copy of the request with ERROR_MESSAGE added, leaving
            // the queued intent unchanged.
            broadcast("ERROR", new Intent(intent).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        }
    }

    /** Writes the answer to the file; false when cancelled on the way. */
    private boolean download(Intent request, File file) throws IOException {
        String fromUri = request.getStringExtra(EXTRA + "FROM_URI");
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");

        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }

        try {
            int code = connection.getResponseCode();

            // Any code other than 200, such as 206 or 204, fails the download with ERROR.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }

            String contentType = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");

            if (contentType != null && refused != null) {
                // Parameters are dropped and the type is lower-cased, so "Text/HTML;
                // charset=utf-8" becomes "text/html". Refused entries therefore match only when
                // written in lower case.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);

                if (refused.contains(mimeType)) {
                    throw new IOException("Refused " + mimeType + " from " + fromUri);
                }
            }

            // TOTAL_BYTES is -1 when the server sends no length.
            long total = connection.getContentLengthLong();
            long done = 0;
            // Starting one interval in the past guarantees that the first chunk sends a PROGRESS
            // broadcast.
            long lastProgress = -PROGRESS_INTERVAL_MILLIS;
            // The result of mkdirs is ignored. A directory that cannot be made shows up as an
            // IOException when the file is opened.
            file.getParentFile().mkdirs();

            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                int count;

                while ((count = in.read(buffer)) != -1) {
                    if (isCancelled(request)) {
                        // Returning here closes both streams and disconnects in finally; the
                        // caller then deletes the part file and reports CANCELLED.
                        return false;
                    }

                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();

                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        Intent progress = new Intent(request);
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        broadcast("PROGRESS", progress);
                    }
                }
            }

            // A cancel that arrives after the last read still turns a finished download into
            // CANCELLED.
            return !isCancelled(request);
        } finally {
            connection.disconnect();
        }
    }

    private void broadcast(String name, Intent request) {
        CacheUtils.broadcast(this, "com.syvazo.mestrino.FileDownloader.broadcast." + name, request);
    }
}
