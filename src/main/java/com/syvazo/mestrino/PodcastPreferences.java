/*
 * Reads the player type name from the default shared preferences, falling back to STREAM when none
 * is stored.
 */
package com.syvazo.mestrino;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {

    static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString("PLAYER_TYPE", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
