/*
 * Reads the player type from the default shared preferences, STREAM when unset.
 */
package com.obderio.newalbum;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name());
        // valueOf throws for a stored name that is not a PlayerType constant
        return PlayerType.valueOf(name);
    }
}
