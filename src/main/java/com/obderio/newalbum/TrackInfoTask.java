package com.obderio.newalbum;

import android.os.AsyncTask;

// fetches the information of a track in the background and hands it to its listener
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, ShoutcastInfo> {

    interface Listener {
        void onTrackInfo(ShoutcastInfo info);
    }

    private final Listener listener;

    TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        listener.onTrackInfo(info != null ? info : ShoutcastInfo.empty());
    }
}
