package com.obderio.newalbum;

class AssetInfoTask extends TrackInfoTask<android.content.res.AssetFileDescriptor> {

    AssetInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastInfo doInBackground(android.content.res.AssetFileDescriptor... params) {
        return ShoutcastInfo.empty(); // TODO
    }
}
