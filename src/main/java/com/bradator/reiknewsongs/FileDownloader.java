/*
 * Background service that streams one URL into a file and reports the download through local
 * broadcasts: DOWNLOADING first, PROGRESS while bytes arrive, then DOWNLOADED or ERROR. Requests
 * run one at a time on the service's worker thread. A request may set an Accept header and a list
 * of MIME types to refuse; a refused type, any status other than 200 or any I/O failure ends in
 * ERROR with a message.
 */
package com.bradator.reiknewsongs;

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

/**
 * GETs FROM_URI into TO_PATH. Every broadcast carries the extras it was started with, so the
 * audio cache gets its own AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT back.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.bradator.reiknewsongs.extra.";
    private static final String BROADCAST = "com.bradator.reiknewsongs.FileDownloader.broadcast.";

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
        ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
        // TO_PATH must be set: new File(null) throws NullPointerException before any broadcast
        // goes out.
        File file = new File(toPath);
        HttpURLConnection connection = null;
        try {
            // DOWNLOADING goes out before the connection opens, so a receiver sees it even when
            // ERROR follows at once.
            broadcast(intent, "DOWNLOADING");
            connection = (HttpURLConnection)new URL(fromUri).openConnection();
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int status = connection.getResponseCode();
            // Only 200 passes; a 204 or 206 fails too, with a message such as "HTTP 404 " followed
            // by the URI.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " " + fromUri);
            }
            String type = connection.getContentType();
            // Parameters are cut off and the rest trimmed before comparing, so "audio/mpeg;
            // charset=x" is checked as "audio/mpeg"; the match is case-sensitive.
            if (type != null && type.indexOf(';') >= 0) {
                type = type.substring(0, type.indexOf(';'));
            }
            if (type != null && unacceptable != null && unacceptable.contains(type.trim())) {
                throw new IOException(type + " " + fromUri);
            }
            // -1 when the length is unknown; bytesRead then never equals it, so only the time rule
            // sends progress.
            long totalBytes = connection.getContentLengthLong();
            long bytesRead = 0;
            // Starting at 0 makes the first chunk always send a progress broadcast.
            long lastProgress = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) >= 0; ) {
                    out.write(buffer, 0, n);
                    bytesRead += n;
                    // At most two progress broadcasts a second, and one for the last bytes.
                    long now = System.currentTimeMillis();
                    // With 20000 bytes read in full 8192-byte chunks within 500 ms, progress goes
                    // out at 8192 and at 20000, not at 16384.
                    if (now - lastProgress >= 500 || bytesRead == totalBytes) {
                        lastProgress = now;
                        Intent progress = broadcastIntent(BROADCAST + "PROGRESS", intent);
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", bytesRead);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", totalBytes);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            broadcast(intent, "DOWNLOADED");
        } catch (IOException e) {
            // Runs for every failure, including those before the output is opened, so any file
            // already at TO_PATH is removed then too.
            file.delete();
            Intent error = broadcastIntent(BROADCAST + "ERROR", intent);
            error.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage());
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Also used by the cache's saver, loader and updater, whose broadcasts echo their start
     * extras the same way.
     */
    static Intent broadcastIntent(String action, Intent started) {
        // Receivers must list CATEGORY_DEFAULT in their filters to match these broadcasts.
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the start intent, so a receiver can tell which request a broadcast
        // belongs to.
        broadcast.putExtras(started);
        return broadcast;
    }

    private void broadcast(Intent started, String name) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent(BROADCAST + name, started));
    }
}
