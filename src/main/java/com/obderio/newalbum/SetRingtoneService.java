/*
 * Each start reads a track, its asset folder and a sound type, and copies the track on a thread of
 * its own into the public folder for that type. The copy is registered in the media store in place
 * of any earlier row for the same path, then set as the default sound of the type. The result goes
 * back on the main thread as a local RINGTONE_SET or ERROR broadcast, and stopping by start id
 * keeps overlapping requests from ending each other early.
 */
package com.obderio.newalbum;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 *
 * copies a track to the shared ringtones, notifications or alarms folder,
 * registers it with the media store and makes it the default sound of that type
 *
 */
public class SetRingtoneService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final AudioItem item = intent.getParcelableExtra("com.obderio.newalbum.SetRingtoneService.AUDIO_ITEM");
        final String folder = intent.getStringExtra("com.obderio.newalbum.SetRingtoneService.AUDIO_FOLDER");
        // any type other than notification or alarm is handled as a ringtone in setSound
        final int type = intent.getIntExtra("com.obderio.newalbum.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean set = setSound(item, folder, type);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(set ? "com.obderio.newalbum.SetRingtoneService.RINGTONE_SET"
                                : "com.obderio.newalbum.SetRingtoneService.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        LocalBroadcastManager.getInstance(SetRingtoneService.this).sendBroadcast(broadcastIntent);
                        // stopSelf with the start id stops the service only if no later start has
                        // arrived
                        stopSelf(startId);
                    }
                });
            }
        }).start();
        return START_NOT_STICKY;
    }

    /**
     * Returns true only when the copy, the media store insert and setting the default all succeed;
     * any exception inside the try gives false.
     */
    private boolean setSound(AudioItem item, String folder, int type) {
        String directory;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        String name = AudioItem.fileName(item.uri);
        // the copy keeps the track's file name, and an existing file of that name is overwritten
        File file = new File(dir, name);
        try {
            // copy the asset or the remote file
            dir.mkdirs();
            InputStream in;
            // asset paths are relative to the folder when one is given, e.g. folder "music" and
            // uri "a.mp3" open "music/a.mp3"
            if (item.isAsset()) {
                in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
            } else {
                in = new URL(item.uri).openStream();
            }
            // the nested finally blocks close the output and then the input even when copying
            // fails
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }

            // register the copy, replacing an earlier entry for the same file
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // may be null for an extension the guess does not know
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            // exactly one flag is true for the three known types; for any other type all three are
            // false
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // deleting the row for this path first keeps repeated calls from leaving duplicate
            // entries
            getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?",
                    new String[]{file.getAbsolutePath()});
            Uri uri = getContentResolver().insert(contentUri, values);
            // a failed insert is reported as false and the default sound is left unchanged
            if (uri == null) {
                return false;
            }
            // a refusal here, such as a SecurityException without permission to write settings, is
            // caught below and reported as false
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
