package com.jalvevel.newalbum;

/**
 * What the playlist manager last did with the playlist. The manager stores the name in its shared
 * preferences, so the names must not change.
 */
public enum PlaylistStatus {
    /**
     * The tests also send these names as the STATUS broadcast extra.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
