package com.jalvevel.newalbum;

/**
 * One entry of an AudioCacheMap: the file downloaded (or being downloaded) for a URL.
 */
public class CacheItem {

    /**
     * Download and playback state of an item. AudioCacheService broadcasts its name as the STATUS
     * extra of STATUS_CHANGE.
     */
    public enum CacheState {
        /**
         * The names are broadcast as text, so renaming a constant changes the STATUS extra that
         * receivers compare against.
         */
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * A fresh item has empty strings, never null, until they are set.
     */
    public String url = "";
    public String path = ""; // Full path of the local file
    public String fileName = ""; // Last part of path, found again with AudioCacheService.getFilePath
    public int size;
    public boolean flagged; // The file was downloaded completely
    public CacheState state = CacheState.NONE;

    // A fresh item with no URL, for keys that have no entry
    public static CacheItem empty() {
        return new CacheItem();
    }
}
