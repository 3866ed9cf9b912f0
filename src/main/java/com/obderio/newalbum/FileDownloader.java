/*
 * Runs each requested download of a remote uri on a thread of its own, keyed by the uri, so a
 * second request for a uri already in progress is ignored. A cancel request only marks the uri,
 * and the download loop checks that mark before every read. Each download writes to the target
 * path plus ".part", renames it into place on success, and broadcasts DOWNLOADING, throttled
 * PROGRESS and then one of CANCELLED, ERROR or DOWNLOADED. The main thread and the worker threads
 * share both sets, hence the concurrent maps, and the service stops itself once a finished
 * download leaves no uri in flight.
 */
package com.obderio.newalbum;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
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
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 *
 * downloads a remote file to a local path, each download in a thread of its own
 *
 * the file is written beside its path and moved there once complete, so nothing partial is left
 * progress and results are broadcast locally with the extras of the request
 *
 */
public class FileDownloader extends Service {

    // uris being downloaded, and those of them asked to stop
    private final Set<String> downloading = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * only holds uris that are also downloading: a cancel for a uri not in progress is dropped,
     * and the uri leaves both sets when its download ends
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /**
     * main-thread handler, so the check that stops the service runs on the same thread as
     * onStartCommand
     */
    private Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        final String fromUri = intent.getStringExtra("com.obderio.newalbum.extra.FROM_URI");
        if ("com.obderio.newalbum.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            if (downloading.contains(fromUri)) {
                cancelled.add(fromUri);
            }
        } else if (downloading.add(fromUri)) {
            // add returned true, so this is a new download; any stop mark left for the uri is
            // cleared so it is not stopped before its first read
            cancelled.remove(fromUri);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    download(intent, fromUri);
                    // posted after download has removed its own uri, so the service stops only
                    // when no other download is still running
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (downloading.isEmpty()) {
                                stopSelf();
                            }
                        }
                    });
                }
            }).start();
        }
        return START_NOT_STICKY;
    }

    /**
     * Does the whole download on the calling worker thread and ends by removing the uri from both
     * sets and broadcasting the outcome.
     */
    private void download(Intent request, String fromUri) {
        String toPath = request.getStringExtra("com.obderio.newalbum.extra.TO_PATH");
        File file = new File(toPath);
        // e.g. "/cache/a.mp3" is written as "/cache/a.mp3.part", so the target path only ever gets
        // a complete file
        File partFile = new File(toPath + ".part");
        broadcast(request, "com.obderio.newalbum.FileDownloader.broadcast.DOWNLOADING", null);

        String errorMessage = null;
        boolean stopped = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // a timeout raises an IOException and ends as an ERROR broadcast
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra("com.obderio.newalbum.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            String mimeType = connection.getContentType();
            // keeps the bare type, e.g. "Audio/MPEG; charset=x" becomes "audio/mpeg", and
            // Locale.US keeps lowercasing independent of the device language; a missing header
            // becomes the empty string
            mimeType = mimeType != null ? mimeType.split(";")[0].trim().toLowerCase(Locale.US) : "";
            ArrayList<String> unacceptable = request.getStringArrayListExtra("com.obderio.newalbum.extra.UNACCEPTABLE_MIME_TYPES");
            if (code != HttpURLConnection.HTTP_OK) {
                errorMessage = "HTTP " + code + " " + fromUri;
            } else if (unacceptable != null && unacceptable.contains(mimeType)) {
                errorMessage = mimeType + ": " + fromUri;
            } else {
                // -1 when the server sends no length, and receivers get that -1 as TOTAL_BYTES
                long total = connection.getContentLength();
                long current = 0;
                long lastProgressTime = 0;
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(partFile);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    // stopped records whether the loop ended because of a cancel, which takes
                    // effect after at most one more buffer; otherwise the loop ends when read
                    // returns -1 at the end of the stream
                    while (!(stopped = cancelled.contains(fromUri)) && (count = in.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                        current += count;
                        // tell the progress twice a second at most
                        long now = System.currentTimeMillis();
                        // lastProgressTime starts at 0, so the first chunk always reports; chunks
                        // at 0, 200 and 600 ms report at 0 and 600 only
                        if (now - lastProgressTime >= 500) {
                            lastProgressTime = now;
                            Intent progress = new Intent();
                            progress.putExtra("com.obderio.newalbum.extra.PROGRESS_BYTES", current);
                            progress.putExtra("com.obderio.newalbum.extra.TOTAL_BYTES", total);
                            broadcast(request, "com.obderio.newalbum.FileDownloader.broadcast.PROGRESS", progress);
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
                // a stopped download is never renamed; a failed rename turns into an error, so the
                // part file is deleted below
                if (!stopped && !partFile.renameTo(file)) {
                    errorMessage = "Unable to write " + toPath;
                }
            }
        } catch (IOException ex) {
            errorMessage = ex.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        // the part file goes after a cancel or any error, while a file already at the target path
        // is left as it was
        if (stopped || errorMessage != null) {
            partFile.delete();
        }
        // over: the uri may be asked for again
        downloading.remove(fromUri);
        cancelled.remove(fromUri);
        // stopped is checked first, so a cancelled download reports CANCELLED even when closing
        // the streams also raised an error
        if (stopped) {
            broadcast(request, "com.obderio.newalbum.FileDownloader.broadcast.CANCELLED", null);
        } else if (errorMessage != null) {
            Intent error = new Intent();
            error.putExtra("com.obderio.newalbum.extra.ERROR_MESSAGE", errorMessage);
            broadcast(request, "com.obderio.newalbum.FileDownloader.broadcast.ERROR", error);
        } else {
            broadcast(request, "com.obderio.newalbum.FileDownloader.broadcast.DOWNLOADED", null);
        }
    }

    // every broadcast carries the extras of the request: FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY...
    private void broadcast(Intent request, String action, Intent extras) {
        // the request's extras are copied first and the specific extras second, so a key in both
        // takes the later value; LocalBroadcastManager keeps the broadcast inside the app
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(request);
        if (extras != null) {
            broadcastIntent.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
