package com.obderio.newalbum;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FileDownloader extends Service {
    // TODO

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
