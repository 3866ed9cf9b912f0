package com.obderio.newalbum;

class ShoutcastInfoTask extends TrackInfoTask<String> {

    ShoutcastInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        return ShoutcastInfo.empty(); // TODO
    }
}
