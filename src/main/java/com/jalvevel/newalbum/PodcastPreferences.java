package com.jalvevel.newalbum;

import android.content.Context;

/**
 * The player settings of the app.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The app has no setting for the player, so every screen plays through the streaming player.
     */
    public static PlayerType getPlayerType(Context context) {
        // The context is not read, and the result never changes.
        return PlayerType.STREAM;
    }
}
