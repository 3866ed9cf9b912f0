/*
 * Keeps the map from remote audio URIs to cached local files for one cache file at a time,
 * currentFile, and drives the FileDownloader, AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater services through intents, reacting to their local broadcasts through four
 * inner receivers registered in onCreate. download counts each started download in
 * pendingDownloads and runs in the foreground. The receivers move item statuses and re-broadcast
 * each outcome under AudioCache actions, and when the count drops to zero they save the map if it
 * changed and leave the foreground. Every status change reaches cacheMapStatusListener, which
 * stamps lastChangeTime so saveIfChanged knows a save is due. Maps are handed to the other
 * services by file name through the static cacheMaps, and loadingFile and savingFile hold the name
 * of the load or save in flight so the same name is not requested twice.
 */
package com.obderio.newalbum;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 *
 * keeps the map of remote uris to locally cached audio files
 *
 * downloads are started through the FileDownloader service
 * the map is loaded and saved through the AudioCacheLoader and AudioCacheSaver services
 * status is broadcast locally or passed through its StatusListener
 *
 */
public class AudioCacheService extends Service implements AudioCacheManager {

    // cache maps shared with the loader, saver and updater services, keyed by cache file name
    private static Map<String, AudioCacheMap> cacheMaps = null;
    /**
     * registers a map under a cache file name or, with a null map, drops the entry instead, since
     * ConcurrentHashMap rejects null values; a null or empty name is ignored and the table is
     * created on first use
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }
    /**
     * returns null for a null or empty name, before any map was registered, or when no map is
     * stored under that name
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * name of the cache file whose load was sent to AudioCacheLoader and not yet answered, "" when
     * none; loadFile declines a second request for this same name, and loader CANCELLED,
     * FILE_NOT_FOUND and ERROR replies are acted on only when they name it
     */
    private String loadingFile;
    /**
     * name of the cache file being written by AudioCacheSaver, "" when none; startSave declines
     * another save under this name, unloadCacheFile keeps its shared map, and saver replies are
     * acted on only when they name it
     */
    private String savingFile;

    /**
     * name of the cache file whose map is held in cacheMap, "" when none; every download carries
     * it so replies can be matched with the map that started them
     */
    String currentFile = "";
    /**
     * name of a cache file to load once the save in flight ends; the saver receiver loads it after
     * any save outcome, and it is cleared when that file is loaded
     */
    private String pendingFile = "";

    /**
     * number of downloads started by download and not yet ended; each counted end decrements it,
     * it is clamped at zero, and reaching zero saves a changed map and removes the foreground
     * notification. With two downloads running it is 2, the first DOWNLOADED takes it to 1 with no
     * other effect, and the second takes it to 0, which triggers the save.
     */
    private int pendingDownloads;

    /**
     * URIs with a download in progress; set back to null whenever it empties, so every reader
     * checks for null first, and a URI in it makes download return true without starting a second
     * download
     */
    private Set<String> downloadingUris;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * lastSaveTime is stamped when AudioCacheSaver confirms a save and lastChangeTime on every
     * status change or applied load; hasChanged compares them, so a change at 1000 ms and a
     * confirmation at 1500 ms read as saved, and a further change at 2000 ms reads as unsaved
     * again
     */
    private long lastSaveTime;
    private long lastChangeTime;

    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    private void markChanged() {
        lastChangeTime = System.currentTimeMillis();
    }

    /**
     * extra callback invoked after the local broadcast for each status change of the current map,
     * when set
     */
    private AudioCacheManager.StatusListener listener;

    /**
     * obtained in onCreate; every AudioCache broadcast and every receiver registration goes
     * through it, so these intents stay inside the app process
     */
    LocalBroadcastManager broadcastManager;

    /**
     * reads the "notfound_" flag for a cache file from the private "AudioCacheService"
     * preferences; an empty name returns false without reading, and filename must not be null
     * because its length is read first
     */
    static boolean isMarkedNotFound(Context context, String filename) {
        boolean isMarkedNotFound = false;
        if (filename.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", 0);
            if (settings != null) {
                isMarkedNotFound = settings.getBoolean("notfound_" + filename, false);
            }
        }
        return isMarkedNotFound;
    }
    /**
     * sets the flag that isMarkedNotFound reads, and apply writes it to disk in the background; it
     * is set when a merged cache file is deleted or when the loader reports a file missing during
     * a merge
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", 0);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * builds the download notification once and reuses it, so progress updates only change its
     * text and bar; the channel id must match the one onCreate creates on Android O and later, and
     * ongoing plus alert-once keeps repeated updates from alerting again
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        // create builder
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("") // text that should be spoken when the notification arrives
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // track downloads in progress
    private void trackDownloading(String uri) {
        // created on first use because the set is dropped whenever it empties; adding a URI
        // already present leaves the set unchanged
        if (downloadingUris == null) {
            downloadingUris = new ArraySet<>();
        }
        downloadingUris.add(uri);
    }
    /**
     * false for a null URI or while nothing is tracked
     */
    final boolean isDownloading(String uri) {
        return downloadingUris != null && uri != null && downloadingUris.contains(uri);
    }

    /**
     * turns FileDownloader broadcasts into status changes of the current map and AudioCache
     * broadcasts, keeping pendingDownloads and downloadingUris in step. Replies carry the cache
     * file name that started the download, so events for another file are handled only when the
     * current map reports the URI as downloaded.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // cache file name of the map that requested the download
            String filename = intent.getStringExtra("com.obderio.newalbum.extra.AUDIO_CACHE_FILENAME");
            // false when the extra is missing or names a file other than the one now loaded, for
            // example after switchToFile moved to another cache file while the download ran
            boolean isCurrentFile = (filename != null && filename.equals(currentFile));

            // download in progress
            if ("com.obderio.newalbum.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                // get the url
                String fromUri = intent.getStringExtra("com.obderio.newalbum.extra.FROM_URI");
                // the same URI and file tests open the PROGRESS, CANCELLED and ERROR branches
                // below
                if (fromUri != null && fromUri.length() > 0
                    // restrict to the current cache map
                    && (isCurrentFile || cacheMap.isDownloaded(fromUri))
                ) {
                    // get the path
                    String toPath = intent.getStringExtra("com.obderio.newalbum.extra.TO_PATH");

                    // set status
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // tracked here as well, so a download reported as started is known even if
                    // download did not record it; the set ignores duplicates
                    trackDownloading(fromUri);

                    // broadcast the downloading
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.obderio.newalbum.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.obderio.newalbum.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.obderio.newalbum.extra.TO_PATH", toPath);
                    // re-sent under the AudioCache action with the same URI and path, so listeners
                    // follow this service rather than the downloader
                    broadcastManager.sendBroadcast(broadcastIntent);

                }
            }

            // download complete
            if ("com.obderio.newalbum.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                // get the url
                String fromUri = intent.getStringExtra("com.obderio.newalbum.extra.FROM_URI");
                // unlike the other branches, the file test sits inside this one, so the forwarding
                // to AudioCacheUpdater further down still runs for a download started by another
                // cache file
                if (fromUri != null && fromUri.length() > 0) {
                    // restrict to the current cache map
                    if (isCurrentFile || cacheMap.isDownloaded(fromUri)) {
                        // get the path
                        String toPath = intent.getStringExtra("com.obderio.newalbum.extra.TO_PATH");

                        // mark the uri as downloaded to the current path
                        cacheMap.setMerged(fromUri, true);

                        // set status
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // autoplay if requested
                        if (intent.getBooleanExtra("com.obderio.newalbum.extra.AUTOPLAY", false)) {
                            // send the autoplay intent
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.obderio.newalbum.extra.AUTOPLAY_INTENT");
                            // a cancelled PendingIntent is skipped so a stale autoplay request
                            // does not stop the rest of the bookkeeping
                            if (null != pendingIntent) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // Ignore
                                }
                            }
                        }

                        // decides whether this end counts against pendingDownloads; it must be
                        // computed before the URI leaves downloadingUris below, since
                        // isDownloading would then be false. A reply for another file whose URI is
                        // not tracked is not counted, so it does not use up the count of a
                        // download this service is still waiting for.
                        boolean doWork = true;

                        // decrement the pending downloads only for the current file or a tracked download
                        if (!isCurrentFile && !isDownloading(fromUri)) {
                            doWork = false;
                        }

                        // remove this uri from the downloade list
                        if (downloadingUris != null) {
                            downloadingUris.remove(fromUri);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }

                        // broadcast the download complete
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.obderio.newalbum.AudioCache.broadcast.DOWNLOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.obderio.newalbum.extra.FROM_URI", fromUri);
                        broadcastIntent.putExtra("com.obderio.newalbum.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(broadcastIntent);

                        if (doWork) {
                            // pre-decrement then clamp: from 1 it reaches 0 and ends the batch,
                            // and an extra end that would give -1 is reset to 0
                            if (--pendingDownloads <= 0) {
                                pendingDownloads = 0;
                                // the map is saved before leaving the foreground, and
                                // stopForeground(true) also removes the progress notification
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // a download started by another cache file is recorded in that file's map by
                    // AudioCacheUpdater, which reports back through AudioCacheUpdaterReceiver
                    if (!isCurrentFile) {
                        String path = intent.getStringExtra("com.obderio.newalbum.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && path != null && !path.isEmpty()) {

                            // let the updater record the download in the map of the requesting file
                            Intent updateIntent = new Intent("com.obderio.newalbum.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // all incoming extras, the autoplay ones included, are copied
                                // first so the three puts below replace any extras of the same
                                // name
                                updateIntent.putExtras(intent.getExtras()); // copy all extras
                            }
                            updateIntent.putExtra("com.obderio.newalbum.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.obderio.newalbum.extra.KEY", fromUri);
                            updateIntent.putExtra("com.obderio.newalbum.extra.PATH", path);
                            // started as a foreground service, so on Android O and later
                            // AudioCacheUpdater has to call startForeground soon after it starts
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }

            else if ("com.obderio.newalbum.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String fromUri = intent.getStringExtra("com.obderio.newalbum.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                    // restrict to the current cache map
                    && (isCurrentFile || cacheMap.isDownloaded(fromUri))
                ) {

                    // both default to 0 when the downloader leaves them out
                    long current = intent.getLongExtra("com.obderio.newalbum.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.obderio.newalbum.extra.TOTAL_BYTES", 0);

                    // file name of the path
                    String fileName = "";
                    // keeps the text after the last '/' or, only when there is none, after the
                    // last '\\'; "/music/a/song.mp3" gives "song.mp3", and a path with neither
                    // separator is shown whole
                    String path = intent.getStringExtra("com.obderio.newalbum.extra.TO_PATH");
                    if (path != null) {
                        int pos = path.lastIndexOf('/');
                        if (pos < 0) {
                            pos = path.lastIndexOf('\\');
                        }
                        fileName = path;
                        if (pos >= 0) {
                            fileName = path.substring(pos + 1);
                        }
                    }

                    // notify progress
                    NotificationCompat.Builder builder = getNotificationBuilder();

                    // set contentText
                    builder.setContentText(fileName);

                    // byte counts are narrowed to int for the notification bar; setProgress takes
                    // the maximum first, then the current value
                    builder.setProgress((int) total, (int) current, false);
                    Notification downloadNotification = builder.build();
                    // the id is the one passed to startForeground in download, so each update
                    // replaces the foreground notification instead of adding another
                    notificationManager.notify(R.id.audio_download_notification, downloadNotification);

                }
            }

            // download cancelled
            else if ("com.obderio.newalbum.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // handled like a completed download's bookkeeping but without a re-broadcast; the
                // status change itself still reaches listeners through cacheMapStatusListener
                String fromUri = intent.getStringExtra("com.obderio.newalbum.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                    // restrict to the current cache map
                    && (isCurrentFile || cacheMap.isDownloaded(fromUri))
                ) {
                    // set status
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

                    boolean doWork = true;

                    // decrement the pending downloads only for the current file or a tracked download
                    if (!isCurrentFile && !isDownloading(fromUri)) {
                        doWork = false;
                    }

                    // remove this uri from the downloade list
                    if (downloadingUris != null) {
                        downloadingUris.remove(fromUri);
                        if (downloadingUris.isEmpty()) {
                            downloadingUris = null;
                        }
                    }

                    if (doWork) {
                        if (--pendingDownloads <= 0) {
                            pendingDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }

                }
            }

            // error downloading file
            else if ("com.obderio.newalbum.FileDownloader.broadcast.ERROR".equals(action)) {

                String fromUri = intent.getStringExtra("com.obderio.newalbum.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                    // restrict to the current cache map
                    && (isCurrentFile || cacheMap.isDownloaded(fromUri))
                ) {
                    // mark the uri as not available
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

                    // broadcast the error, the message goes in the file extra
                    String errorMessage = intent.getStringExtra("com.obderio.newalbum.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.obderio.newalbum.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.obderio.newalbum.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        broadcastError();
                    }

                    boolean doWork = true;

                    // decrement the pending downloads only for the current file or a tracked download
                    if (!isCurrentFile && !isDownloading(fromUri)) {
                        doWork = false;
                    }

                    // remove this uri from the downloade list
                    if (downloadingUris != null) {
                        downloadingUris.remove(fromUri);
                        if (downloadingUris.isEmpty()) {
                            downloadingUris = null;
                        }
                    }

                    if (doWork) {
                        if (--pendingDownloads <= 0) {
                            pendingDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            }

        }
    }

    /**
     * handles AudioCacheUpdater replies for downloads it recorded in another cache file's map;
     * they arrive keyed by the KEY extra instead of FROM_URI. Only URIs still tracked in
     * downloadingUris count against pendingDownloads, others are only re-broadcast or ignored.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver  {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // download recorded
            if ("com.obderio.newalbum.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                // get the url
                String fromUri = intent.getStringExtra("com.obderio.newalbum.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // get the path
                    String toPath = intent.getStringExtra("com.obderio.newalbum.extra.PATH");

                    // autoplay if requested
                    if (intent.getBooleanExtra("com.obderio.newalbum.extra.AUTOPLAY", false)) {
                        // send the autoplay intent
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.obderio.newalbum.extra.AUTOPLAY_INTENT");
                        if (null != pendingIntent) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // Ignore
                            }
                        }
                    }

                    // decrement the pending downloads only for a tracked download
                    if (isDownloading(fromUri)) {

                        // remove this uri from the downloade list
                        if (downloadingUris != null) {
                            downloadingUris.remove(fromUri);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }

                        // broadcast the download complete
                        broadcastDownloaded(fromUri, toPath);

                        if (--pendingDownloads <= 0) {
                            pendingDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }

                    } else {

                        // an untracked URI is still announced as downloaded but leaves the count
                        // untouched
                        broadcastDownloaded(fromUri, toPath);

                    }
                }

            // cancelled
            } else if ("com.obderio.newalbum.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // get the url
                String fromUri = intent.getStringExtra("com.obderio.newalbum.extra.KEY");
                // a cancellation or error here changes no status and sends no broadcast; it only
                // settles the count for a tracked URI
                if (fromUri != null && fromUri.length() > 0) {
                    if (isDownloading(fromUri)) {

                        // remove this uri from the downloade list
                        if (downloadingUris != null) {
                            downloadingUris.remove(fromUri);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }

                        if (--pendingDownloads <= 0) {
                            pendingDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            // error
            } else if ("com.obderio.newalbum.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                // get the url
                String fromUri = intent.getStringExtra("com.obderio.newalbum.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {

                    if (isDownloading(fromUri)) {

                        // remove this uri from the downloade list
                        if (downloadingUris != null) {
                            downloadingUris.remove(fromUri);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }

                        if (--pendingDownloads <= 0) {
                            pendingDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }

    /**
     * writes the current map under currentFile only when a change is newer than the last confirmed
     * save; startSave does nothing when currentFile is empty, the map is null, or a save of that
     * name is already running
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            System.currentTimeMillis();
            startSave(currentFile, cacheMap);
        }
    }

    /**
     * handles AudioCacheLoader replies in two modes. With MERGE_AND_DELETE the loaded file's map
     * absorbs the current map and takes its place under currentFile, and the loaded file is
     * deleted and marked not found; without it, a load of currentFile replaces its placeholder map
     * through switchToFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver  {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obderio.newalbum.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String filename = intent.getStringExtra("com.obderio.newalbum.extra.FILENAME");
                if  (filename != null && filename.length() > 0) {

                    // we requested a merge of maps and a delete of file
                    if (intent.getBooleanExtra("com.obderio.newalbum.extra.MERGE_AND_DELETE", false)) {
                        boolean loaded = false;
                        // the loaded map is looked up under its own name in cacheMaps, and nothing
                        // changes when none is stored there or when the name is the current file
                        if (filename.length() > 0 && !filename.equals(currentFile)) {
                            // we are not on this cache filename
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {

                                if (map != null) {
                                    // listeners move to the loaded map so its status changes and
                                    // deletions reach this service
                                    map.deleteListener = mapDeleteListener;
                                    map.statusListener = cacheMapStatusListener;
                                    // merge the current map into the loaded one
                                    if (map != cacheMap && cacheMap != null) {
                                        // with current file "a" and loaded file "b", map b takes
                                        // in a's entries, is stored under "a" and used from now
                                        // on, and "b" is deleted from disk and dropped from
                                        // cacheMaps below
                                        map.mergeFrom(cacheMap);
                                    }
                                    cacheMap = map;
                                    putCacheMap(currentFile, cacheMap);
                                }

                                // delete the loaded file
                                File loadedFile = getFileStreamPath(filename);
                                final String path = loadedFile.getAbsolutePath();
                                if (loadedFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean deleted) {
                                            if (!deleted) {
                                                broadcastErrorMessage(path, getString(R.string.unable_to_delete_file, path));
                                            }
                                        }
                                    }).execute(path);
                                }

                                // flagged so isMarkedNotFound reports the merged file as gone
                                markNotFound(AudioCacheService.this, filename);
                                // remove the map stored for this file
                                if (filename.length() > 0 && cacheMaps != null) {
                                    // dropped so the merged map is reachable only under
                                    // currentFile
                                    cacheMaps.remove(filename);
                                }

                                loaded = true;
                            }
                        }
                        if (loaded) {
                            // the merged map differs from what is on disk for currentFile, so the
                            // change stamp lets the next saveIfChanged write it
                            markChanged();
                            broadcastLoaded(filename);
                        }
                    } else {

                    // the map of the current file was loaded
                    if (filename.equals(currentFile)) {

                        // replace the empty map by the loaded one
                        switchToFile(filename, true);

                        // check the pendingFile
                        if (filename.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        markChanged();
                        broadcastLoaded(filename);

                        // load of file over
                        loadingFile = "";

                    }

                    }
                }
            }
            else  if ("com.obderio.newalbum.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // replies naming a file other than the load in flight are ignored, as in the two
                // branches below
                String filename = intent.getStringExtra("com.obderio.newalbum.extra.FILENAME");
                if  (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    // load of file over
                    loadingFile = "";
                }
            }

            else  if ("com.obderio.newalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.obderio.newalbum.extra.FILENAME");
                // a missing file during a merge is only flagged; filename may be null here, which
                // markNotFound ignores
                if (intent.getBooleanExtra("com.obderio.newalbum.extra.MERGE_AND_DELETE", false)) {
                    // mark the filename as not found
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if  (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        // load of file over
                        loadingFile = "";
                    }
                }
            }

            else if ("com.obderio.newalbum.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // errors during a merge are dropped without a broadcast
                if (!intent.getBooleanExtra("com.obderio.newalbum.extra.MERGE_AND_DELETE", false)) {
                    // an error occurred
                    String filename = intent.getStringExtra("com.obderio.newalbum.extra.FILENAME");
                    if  (filename != null && filename.equals(loadingFile)) {
                        broadcastError();

                        // load of file over
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * handles AudioCacheSaver replies for the save in flight. Every outcome clears savingFile and
     * starts the load of pendingFile if one is set; only SAVED stamps lastSaveTime, so after a
     * cancel or error hasChanged stays true and a later saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver  {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obderio.newalbum.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // the file is considered saved
                String filename = intent.getStringExtra("com.obderio.newalbum.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {

                    // stamped at confirmation, which hasChanged compares with lastChangeTime
                    lastSaveTime = System.currentTimeMillis();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.obderio.newalbum.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.obderio.newalbum.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    savingFile = "";

                    // check the pendingFile
                    if (pendingFile != null && pendingFile.length() > 0) {
                        // pendingFile is cleared below even when loadFile declines because that
                        // name is already loading
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else  if ("com.obderio.newalbum.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.obderio.newalbum.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {

                    broadcastCancelled(filename);

                    savingFile = "";

                    // check the pendingFile
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }

                }
            }
            else if ("com.obderio.newalbum.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // an error occurred
                String filename = intent.getStringExtra("com.obderio.newalbum.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {

                    broadcastError();

                    savingFile = "";

                    // check the pendingFile
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }

                }
            }
        }
    }

    /**
     * starts AudioCacheLoader with only the file name, and the result comes back to
     * AudioCacheLoaderReceiver; loadingFile is set before the service starts, and a null, empty or
     * already loading name is ignored
     */
    final void loadFile(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFile)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.obderio.newalbum.extra.FILENAME", fileName);
            loadingFile = fileName;
            startService(intent);
            if (fileName.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    final void saveFile(String fileName) {
        // saves the map currently held, under whatever name is given
        startSave(fileName, cacheMap);
    }

    /**
     * stores the map in cacheMaps under the name before starting the saver, since the intent
     * carries only the file name; savingFile is set so another save of that name is declined until
     * the reply comes
     */
    private void startSave(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(savingFile)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            putCacheMap(fileName, map);
            intent.putExtra("com.obderio.newalbum.extra.FILENAME", fileName);
            savingFile = fileName;
            ContextCompat.startForegroundService(AudioCacheService.this, intent);
        }
    }

    // let go of the map of a cache file; a map being saved stays shared until the saver has it
    final void unloadCacheFile(String filename) {
        // after unloading the current file cacheMap is null, so the accessors return their
        // defaults and download returns false until switchToFile installs a map
        if (filename != null && filename.equals(currentFile)) {
            if (cacheMap != null) {
                cacheMap.statusListener = null;
                cacheMap.deleteListener = null;
            }
            cacheMap = null;
            currentFile = "";
        }
        if (filename != null && !filename.equals(savingFile)) {
            putCacheMap(filename, null);
        }
    }

    /**
     * makes filename current. With no map stored under it, an empty map is installed and
     * registered and AudioCacheLoader is started, and the LOADED reply calls this again with merge
     * true while it is still the current file; with a stored map, this service attaches its
     * listeners and, if merge is set, folds the previous map into it. currentFile is set in both
     * cases.
     */
    final void switchToFile(String filename, boolean merge) {

        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(mapDeleteListener);
            cacheMap.statusListener = cacheMapStatusListener;
            putCacheMap(filename, cacheMap);
            // load the map from its file
            loadFile(filename);
        } else
        {
            // attach ourselves to this map
            map.deleteListener = mapDeleteListener;
            map.statusListener = cacheMapStatusListener;
            // merge the current map into the loaded one
            if (merge && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        currentFile = filename;
    }

    /**
     * each helper sends one AudioCache action with CATEGORY_DEFAULT through broadcastManager;
     * DELETED and DOWNLOADED carry the URI and the local path
     */
    final void broadcastDeleted(String uri, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.obderio.newalbum.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.obderio.newalbum.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.obderio.newalbum.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    final void broadcastDownloaded(String uri, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.obderio.newalbum.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.obderio.newalbum.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.obderio.newalbum.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    /**
     * sends an ERROR with an empty FILE, for failures that come without a message
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.obderio.newalbum.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.obderio.newalbum.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    /**
     * the FILE extra carries a URI or a path depending on the caller, and the text goes in
     * ERROR_MESSAGE
     */
    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.obderio.newalbum.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.obderio.newalbum.extra.ERROR_MESSAGE", errorMessage);
        broadcastIntent.putExtra("com.obderio.newalbum.extra.FILE", file);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    /**
     * sent when the loader or saver reports that the load or save of this cache file was cancelled
     */
    final void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.obderio.newalbum.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.obderio.newalbum.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    final void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.obderio.newalbum.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.obderio.newalbum.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    //
    // AudioCacheManager
    public final boolean enqueueDownload(String fromUri) {
        // queues a download without overwrite, autoplay or start intent
        return download(fromUri, false, false, null);
    }
    /**
     * returns true when the URI is already downloading, already cached with its file on disk, or a
     * download was started, and false with no map, an empty URI, or no network. A cached URI whose
     * file still exists only gets its status reset to READY and an ALREADY_IN_CACHE broadcast; a
     * cached URI whose file is gone falls through to a new download.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent startIntent) {
        if (isDownloading(fromUri)) {
            return true;
        }

        if (cacheMap == null || fromUri == null || fromUri.length() == 0) {
            return false;
        }
        if (!overwrite && cacheMap.isCached(fromUri)) {
            String toPath = cacheMap.getPath(fromUri);
            if (new File(toPath).exists()) {
                // the file is already there
                cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.obderio.newalbum.AudioCache.broadcast.ALREADY_IN_CACHE");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.obderio.newalbum.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("com.obderio.newalbum.extra.TO_PATH", toPath);
                broadcastManager.sendBroadcast(broadcastIntent);
                return true;
            }
        }
        // checked after the cache test, so a file already on disk is reported even while offline
        if (!NetworkChecker.isConnected()) {
            return false;
        }
        // start notificaton as soon as one download starts
        Notification downloadNotification = getNotificationBuilder().setContentText("").build();

        // counted before entering the foreground; a counted download has to end in a DOWNLOADED,
        // CANCELLED or ERROR reply, or an updater reply for a tracked URI, for the count to reach
        // zero and the notification to go
        ++pendingDownloads;
        startForeground(R.id.audio_download_notification, downloadNotification);

        // QUEUED reaches listeners through cacheMapStatusListener and marks the map changed
        cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

        // the cache directory is created, with any missing parents, before the downloader writes
        // into it
        new File(cacheMap.getDirectory()).mkdirs();

        // reserve a download path for this uri
        String downloadPath = cacheMap.getDownloadPath(fromUri);
        cacheMap.setDownloadPath(fromUri, downloadPath);

        Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
        intent.putExtra("com.obderio.newalbum.extra.FROM_URI", fromUri);
        intent.putExtra("com.obderio.newalbum.extra.TO_PATH", cacheMap.getPath(fromUri));
        intent.putExtra("com.obderio.newalbum.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.obderio.newalbum.extra.AUTOPLAY", autoplay);

        // the name of the map that started the download comes back in every downloader reply,
        // where FileDownloaderReceiver compares it with currentFile
        intent.putExtra("com.obderio.newalbum.extra.AUDIO_CACHE_FILENAME", currentFile);
        intent.putExtra("com.obderio.newalbum.extra.TIMESTAMP", System.currentTimeMillis());

        if (null != startIntent) {
            intent.putExtra("com.obderio.newalbum.extra.AUTOPLAY_INTENT", startIntent);
        }

        intent.putExtra("com.obderio.newalbum.extra.OVERWRITE", false);

        ArrayList<String> arrayList = new ArrayList<String>();
        arrayList.add("text/html");
        intent.putStringArrayListExtra("com.obderio.newalbum.extra.UNACCEPTABLE_MIME_TYPES", arrayList);
        startService(intent);

        // recorded after the service start, so the isDownloading test at the top returns true for
        // any later request of this URI until an end reply removes it
        trackDownloading(fromUri);

        return true;
    }
    /**
     * returns false with no map, an empty URI, no network, or an uncached URI, and true otherwise,
     * before any file deletion has finished. An empty stored path changes nothing, a missing file
     * resets the entry at once, and an existing file is deleted in FileDeleteTask, whose callback
     * resets the entry or reports the failure.
     */
    public final boolean deleteCached(final String fromUri) {

        if (cacheMap == null || fromUri == null || fromUri.length() == 0 || !NetworkChecker.isConnected() || !cacheMap.isCached(fromUri)) {
            return false;
        }
        final String path = cacheMap.getPath(fromUri);
        if (path == null || path.length() == 0) {
            return true;
        }
        if (new File(path).exists()) {
            FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

                @Override
                public void onResult(boolean deleted) {

                    // runs when the background delete ends, reading cacheMap as it is at that
                    // moment
                    if (deleted) {
                        cacheMap.setMerged(fromUri, false);

                        cacheMap.setStatus(fromUri, CacheItem.Status.READY);

                        broadcastDeleted(fromUri, path);
                    } else {
                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                    }

                }

            });
            fileDeleteTask.execute(path);
        } else {
            // force the cache and file statuses
            cacheMap.setMerged(fromUri, false);
            cacheMap.setStatus(fromUri, CacheItem.Status.READY);
        }
        return true;
    }

    /**
     * like the accessors below, delegates to cacheMap and falls back to false, CacheItem.empty(),
     * "" or no action while no map is held
     */
    public final boolean isCached(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isCached(fromUri);
        }
        return false;
    }
    public final boolean isDownloaded(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(fromUri);
        }
        return false;
    }
    public final CacheItem getItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }
    public final String getCachedPath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getPath(fromUri);
        }
        return "";
    }
    public final void setMerged(String fromUri, boolean merged) {
        if (cacheMap != null) {
            cacheMap.setMerged(fromUri, merged);
        }
    }
    public final void setStatus(String fromUri, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }
    public final void updateProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }


    ///////////////////
    // the cache manager engine

    private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
        // reports deletions done by the map, DELETED on success and an ERROR with a message naming
        // the path otherwise; declared before cacheMap, so it is already set when cacheMap's
        // initializer passes it
        @Override
        public void onDelete(String uri, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(uri, path);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // map of the current cache file
    AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteListener);

    /**
     * cacheMap's initializer passes only the delete listener, so onCreate and switchToFile attach
     * this one to the map
     */
    private AudioCacheManager.StatusListener cacheMapStatusListener = new AudioCacheManager.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            // mark that there is a change, so that the map gets saved
            markChanged();

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.obderio.newalbum.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // STATUS carries the enum name and FILE the URI key
            broadcastIntent.putExtra("com.obderio.newalbum.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.obderio.newalbum.extra.FILE", key);
            broadcastManager.sendBroadcast(broadcastIntent);

            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };


    //
    // Service events
    @Override
    public IBinder onBind(Intent intent) {
        // bound clients get a ServiceBinder wrapping this service instance
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // dispatches on the action; START only brings the service up, SET_ITEM is ignored, and
        // unknown actions do nothing
        String action = intent.getAction();

        if (!action.equals("com.obderio.newalbum.AudioCache.action.START")) {

            if (action.equals("com.obderio.newalbum.AudioCache.action.SAVE_CACHE")) {

                // save the cache map to disk
                // in case the activity does not specify the file, we use the current file
                String filename = intent.getStringExtra("com.obderio.newalbum.extra.FILENAME");
                // an empty file name falls back to currentFile; if both are empty, saveFile does
                // nothing
                if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
                // ONLY_IF_CHANGED skips the save when no change is newer than the last confirmed
                // save
                if (!intent.getBooleanExtra("com.obderio.newalbum.extra.ONLY_IF_CHANGED", false) || hasChanged()) {
                    saveFile(filename);
                }

            } else if (action.equals("com.obderio.newalbum.AudioCache.action.LOAD_CACHE")) {

                // load the cache map from disk
                String filename = intent.getStringExtra("com.obderio.newalbum.extra.FILENAME");
                // if no filename give, use the current one
                if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
                // with no name given and no current file, loadFile ignores the request
                loadFile(filename);

            } else if (action.equals("com.obderio.newalbum.AudioCache.action.SET_ITEM")) {

                // ignored

            } else if (action.equals("com.obderio.newalbum.AudioCache.action.DOWNLOAD")) {

                String fromUri = intent.getStringExtra("com.obderio.newalbum.extra.FROM_URI");
                // OVERWRITE lets download skip the already-cached test
                boolean force = intent.getBooleanExtra("com.obderio.newalbum.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.obderio.newalbum.extra.AUTOPLAY", false);
                PendingIntent startIntent = intent.getParcelableExtra("com.obderio.newalbum.extra.AUTOPLAY_INTENT");

                download(fromUri, force, autoplay, startIntent);

            } else if (action.equals("com.obderio.newalbum.AudioCache.action.DELETE")) {

                String fromUri = intent.getStringExtra("com.obderio.newalbum.extra.FROM_URI");

                deleteCached(fromUri);

            }
        }

        // the system does not restart the service after killing it unless more start intents are
        // pending
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // returning true makes the system call onRebind rather than onBind when clients bind again
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // must be set before the receivers below register through it
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // notification channels exist only from Android O; the id matches the builder's, low
        // importance with no lights, vibration or badge keeps the download notice quiet, and it is
        // hidden on the lock screen
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            String channelId = "audio_cache";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            // creating a channel whose id already exists updates its name rather than adding a
            // second channel
            notificationManager.createNotificationChannel(channel);
        }

        // the field initializer already made a map, so it is replaced only when cleared or set to
        // the shared EMPTY instance
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapDeleteListener);
        }
        // attach ourselves to this map
        cacheMap.statusListener = cacheMapStatusListener;

        // each receiver is registered once, guarded by its field, and the matching in-flight file
        // name is reset as it is registered
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obderio.newalbum.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.obderio.newalbum.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.obderio.newalbum.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.obderio.newalbum.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.obderio.newalbum.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (null != downloaderReceiver) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obderio.newalbum.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.obderio.newalbum.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.obderio.newalbum.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (null != saverReceiver) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // starts empty so the first save of any name is accepted
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obderio.newalbum.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.obderio.newalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.obderio.newalbum.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.obderio.newalbum.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (null != loaderReceiver) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obderio.newalbum.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.obderio.newalbum.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.obderio.newalbum.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (null != updaterReceiver) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {

        if (null != downloaderReceiver) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (null != saverReceiver) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (null != loaderReceiver) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (null != updaterReceiver) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // runs while cacheMap is still set, and startSave stores the map in cacheMaps so the saver
        // can reach it after the service lets go of it
        saveIfChanged();

        // listeners are detached so the map, which may live on in cacheMaps, no longer calls into
        // this destroyed service
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        super.onTaskRemoved(rootIntent);
    }

}
