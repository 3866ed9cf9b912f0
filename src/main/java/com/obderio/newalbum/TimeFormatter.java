package com.obderio.newalbum;

import java.util.Locale;

final class TimeFormatter {
    private TimeFormatter() {
    }

    // format a position in milliseconds as m:ss
    static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
