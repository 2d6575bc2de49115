package com.jalvevel.newalbum;

/**
 * Told by an AudioCacheMap when the state of one of its items is set.
 */
public interface ItemStatusListener {
    /**
     * status is the state just set on the item of that key.
     */
    void onStatusChanged(String key, CacheItem.CacheState status);
}
