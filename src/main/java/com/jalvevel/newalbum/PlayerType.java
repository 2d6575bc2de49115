package com.jalvevel.newalbum;

/**
 * How the player plays a track. The ordinal travels as the PLAYER_TYPE extra; every play request
 * of this app sends 0, the streaming player.
 */
public enum PlayerType {
    /**
     * This is the only constant, ordinal 0; a constant added before it would change what 0 means.
     */
    STREAM
}
