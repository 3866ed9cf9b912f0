package com.obderio.newalbum;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 *
 * saves the cache map shared under a file name (AudioCacheService.getCacheMap) to that file
 *
 */
public class AudioCacheSaver extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // started as a foreground service; a notification id of its own, beside the download one
        startForeground(R.id.audio_download_notification + 1, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());

        String filename = intent.getStringExtra("com.obderio.newalbum.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String action = "com.obderio.newalbum.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            try {
                map.save(this, filename);
                action = "com.obderio.newalbum.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException ex) {
                // broadcast as an error
            }
        }

        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.obderio.newalbum.extra.FILENAME", filename);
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
