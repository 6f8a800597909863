package com.mivorio.dev137436.app249763;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Listening preferences shared by the radio pages.
 */
public final class PodcastPreferences {
    static final String PREFERENCES_NAME = "com.mivorio.dev137436.app249763.PodcastPreferences";
    static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    /**
     * The stored player type, or STREAM when none is stored or the stored name is unknown.
     */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String name = prefs.getString(KEY_PLAYER_TYPE, null);
        for (PlayerType type : PlayerType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return PlayerType.STREAM;
    }
}
