package com.obderio.newalbum;

class RemoteInfoTask extends TrackInfoTask<String> {

    RemoteInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        return ShoutcastInfo.empty(); // TODO
    }
}
