/*
 * Downloads a URL into a ".part" file beside the target path and renames it into place when
 * complete, reporting each stage by local broadcast that carries the request's own extras.
 * Requests are handled one at a time on the worker thread. Cancels arrive through onStartCommand
 * on the main thread and are recorded in a shared set. The worker checks that set before starting
 * and after every read. HTTP status, refused content type, I/O and rename failures all end as
 * ERROR with the exception message.
 */
package com.mivorio.laguost.cilikkokikoki.bioskopsinema;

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
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one download at a time, sending the accept header and
 * refusing the unacceptable MIME types. Reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or
 * ERROR, each with the extras it was started with. The CANCEL action stops the download of its
 * FROM_URI, whether running or still queued.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.mivorio.laguost.cilikkokikoki.bioskopsinema.";
    static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = PREFIX + "FileDownloader.broadcast.";
    private static final int TIMEOUT_MILLIS = 15000;
    /**
     * Progress is broadcast when at least this much has been written since the last report; with
     * full 8192-byte reads that is every eighth read (8 × 8192 = 65536).
     */
    private static final int PROGRESS_STEP_BYTES = 64 * 1024;

    /**
     * Added to on the main thread and removed on the worker thread, hence synchronized. A URI
     * stays here until a download of it checks, so a cancel for a URI not yet queued also stops
     * its next download.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /** A cancel is taken at once on the main thread, not after the download it is meant to stop. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        }
        // The cancel intent is still queued to the worker, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        File target = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // Data goes to this file first, so the target path only ever holds a finished download.
        File partial = new File(target.getPath() + ".part");
        // A cancel that arrived while this request was still queued stops it before any connection
        // is made.
        if (cancelled.remove(fromUri)) {
            send("CANCELLED", intent);
            return;
        }
        send("DOWNLOADING", intent);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any non-2xx status is a failure; for example 304 gives 3 and throws.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, lowercased. For example
            // "Audio/MPEG; charset=x" becomes "audio/mpeg", so refused entries must be lowercase
            // to match.
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable type " + type + " for " + fromUri);
            }
            // This is -1 when the server sends no length.
            long total = connection.getContentLength();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partial);
            long done = 0;
            long reported = 0;
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Checked after each read and before writing it; the partial file is closed
                    // before it is deleted.
                    if (cancelled.remove(fromUri)) {
                        out.close();
                        partial.delete();
                        send("CANCELLED", intent);
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    if (done - reported >= PROGRESS_STEP_BYTES) {
                        reported = done;
                        sendProgress(intent, done, total);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (!partial.renameTo(target)) {
                throw new IOException("Can't write " + target);
            }
            // When the length was unknown, the final report gives the byte count as the total, so
            // receivers can show completion.
            sendProgress(intent, done, total > 0 ? total : done);
            send("DOWNLOADED", intent);
        } catch (IOException e) {
            // Any failure removes the partial file, so no stale ".part" file is left for the next
            // attempt.
            partial.delete();
            broadcastManager.sendBroadcast(new Intent(BROADCAST_PREFIX + "ERROR").putExtras(intent)
                    .putExtra(PREFIX + "extra.ERROR_MESSAGE", e.getMessage()));
        } finally {
            // The connection is null when opening it failed.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void sendProgress(Intent request, long done, long total) {
        broadcastManager.sendBroadcast(new Intent(BROADCAST_PREFIX + "PROGRESS").putExtras(request)
                .putExtra(PREFIX + "extra.PROGRESS_BYTES", done).putExtra(PREFIX + "extra.TOTAL_BYTES", total));
    }

    private void send(String result, Intent request) {
        broadcastManager.sendBroadcast(new Intent(BROADCAST_PREFIX + result).putExtras(request));
    }
}
