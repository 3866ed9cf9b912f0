package com.obderio.newalbum;

import android.os.Handler;
import android.os.Looper;

// runs a task again and again on the main thread, every interval milliseconds, while running
class RepeatingTask {
    boolean running;
    long interval = 500;
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable runnable;

    RepeatingTask(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    task.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
