/*
 * Handles one request per start: it reads the cache map file named in the FILENAME extra, makes
 * the map available to others before anyone is told, and answers with a local broadcast of LOADED,
 * FILE_NOT_FOUND or ERROR. The broadcast carries the file name and the request's MERGE_AND_DELETE
 * flag back to the receiver.
 */
package com.obderio.newalbum;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 *
 * loads a cache map file and shares the map through AudioCacheService.putCacheMap
 *
 */
public class AudioCacheLoader extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String filename = intent.getStringExtra("com.obderio.newalbum.extra.FILENAME");
        String action;
        // A missing file is reported as FILE_NOT_FOUND rather than attempted and reported as
        // ERROR; the load itself runs on the main thread, inside onStartCommand.
        if (!getFileStreamPath(filename).exists()) {
            action = "com.obderio.newalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } else {
            try {
                // publish the map before telling it is loaded
                AudioCacheService.putCacheMap(filename, AudioCacheMap.load(this, filename));
                action = "com.obderio.newalbum.AudioCacheLoader.broadcast.LOADED";
            } catch (IOException ex) {
                action = "com.obderio.newalbum.AudioCacheLoader.broadcast.ERROR";
            }
        }

        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.obderio.newalbum.extra.FILENAME", filename);
        // The flag is only passed back for the receiver to act on, and is false when the request
        // has none.
        broadcastIntent.putExtra("com.obderio.newalbum.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.obderio.newalbum.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);

        // stopSelf(startId) stops the service only if no later start is pending.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
