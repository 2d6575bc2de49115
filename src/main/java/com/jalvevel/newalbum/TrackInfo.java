package com.jalvevel.newalbum;

/**
 * The tags read from a track. {@link #none()} stands for a track that opened but has no tags,
 * and is compared by identity.
 */
final class TrackInfo {
    private static final TrackInfo NONE = new TrackInfo(null, null, null);

    /**
     * Any field may be null.
     */
    final String title;
    final String artist;
    final String album;

    TrackInfo(String title, String artist, String album) {
        this.title = title;
        this.artist = artist;
        this.album = album;
    }

    static TrackInfo none() {
        return NONE;
    }
}
