/*
 * Runs on the InfoTask worker thread. It points a MediaMetadataRetriever at the asset's byte range
 * and reads the title, artist and album from it. The retriever and the descriptor are released in
 * the finally block, after the result has been computed.
 */
package com.jalvevel.newalbum;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an asset track. Gives a TrackInfo, TrackInfo.none() when the track has no
 * tags, or null when it can't be opened.
 */
class LocalInfoTask extends InfoTask<AssetFileDescriptor> {

    LocalInfoTask(InfoCallback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... fds) {
        AssetFileDescriptor fd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Asset descriptors can point into a larger packed file, so the start offset and
            // length pick out just this track.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
                fd.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** Shared with RemoteInfoTask. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        // One tag is enough: if only the artist is present, a TrackInfo is returned with a null
        // title and album.
        if (title == null && artist == null && album == null) {
            return TrackInfo.none();
        }
        return new TrackInfo(title, artist, album);
    }
}
