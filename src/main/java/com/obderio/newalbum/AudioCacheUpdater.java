package com.obderio.newalbum;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 *
 * records a finished download in the map of another cache file than the current one, and saves that file
 *
 */
public class AudioCacheUpdater extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // started as a foreground service; a notification id of its own, beside the download one
        startForeground(R.id.audio_download_notification + 2, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());

        // records that KEY is downloaded to PATH in the map of AUDIO_CACHE_FILENAME (action SET_DOWNLOADED)
        String filename = intent.getStringExtra("com.obderio.newalbum.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.obderio.newalbum.extra.KEY");
        String action = "com.obderio.newalbum.AudioCacheUpdater.broadcast.ERROR";
        try {
            // the map in use for that file, else the one in the file, else a new one
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = getFileStreamPath(filename).exists() ? AudioCacheMap.load(this, filename) : new AudioCacheMap(null);
            }
            map.setDownloadPath(key, intent.getStringExtra("com.obderio.newalbum.extra.PATH"));
            map.setMerged(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(this, filename);
            action = "com.obderio.newalbum.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException ex) {
            // broadcast as an error
        }

        // KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT go back with the request's other extras
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);

        stopForeground(true);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
