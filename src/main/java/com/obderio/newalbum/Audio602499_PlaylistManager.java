package com.obderio.newalbum;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class Audio602499_PlaylistManager extends Service {
    // TODO
    private static Playlist playlist;

    static Playlist getPlaylist() {
        return playlist;
    }

    static void setPlaylist(Playlist p) {
        playlist = p;
    }

    static boolean isRunning(Context context) {
        return false;
    }

    static boolean isExpanding(Context context) {
        return false;
    }

    static boolean isBusy(Context context) {
        return false;
    }

    static PlaylistStatus getStatus(Context context) {
        return PlaylistStatus.NONE;
    }

    static String getPrefix() {
        return "com.obderio.newalbum.Audio602499.PlaylistManager";
    }

    static Intent createLoadIntent(Context context, String filename) {
        return new Intent(getPrefix() + ".action.LOAD", null, context, Audio602499_PlaylistManager.class)
                .putExtra("com.obderio.newalbum.PlaylistManager.extra.FILENAME", filename);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
