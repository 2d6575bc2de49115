package com.jalvevel.newalbum;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track from its URL. Gives a TrackInfo, TrackInfo.none() when the
 * track has no tags, or null when it can't be opened.
 */
class RemoteInfoTask extends InfoTask<String> {

    RemoteInfoTask(InfoCallback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The URL form of setDataSource opens the remote stream, here with an empty header
            // map.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return LocalInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // A failing release can't replace the result or the earlier exception.
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
