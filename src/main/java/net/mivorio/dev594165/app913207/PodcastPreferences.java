/*
 * Reads podcast settings from the app's default shared preferences.
 */
package net.mivorio.dev594165.app913207;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's podcast settings.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(final Context context) {
        // Falls back to STREAM when PLAYER_TYPE is unset; a stored name that is not a PlayerType
        // throws IllegalArgumentException from valueOf.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
