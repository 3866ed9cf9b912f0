package com.obderio.newalbum;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad network, which can't be had here: it loads no ad and shows nothing.
 */
final class AdManager {
    private AdManager() {
    }

    static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    static void refresh() {
    }
}
