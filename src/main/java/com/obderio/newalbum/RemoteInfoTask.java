/*
 * Reads a web track's tags with MediaMetadataRetriever on the task's background thread; any
 * runtime failure gives the empty info.
 */
package com.obderio.newalbum;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

// reads the tags of a track on the web
class RemoteInfoTask extends TrackInfoTask<String> {

    RemoteInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return AssetInfoTask.fromTags(retriever);
        } catch (RuntimeException e) {
            return ShoutcastInfo.empty();
        } finally {
            // runs on every path, failure included, so the retriever is handed to release in each
            // case
            AssetInfoTask.release(retriever);
        }
    }
}
