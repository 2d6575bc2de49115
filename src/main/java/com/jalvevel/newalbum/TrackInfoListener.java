package com.jalvevel.newalbum;

/**
 * Receives the tags read from a track; null tags mean none were read.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo tags);
}
