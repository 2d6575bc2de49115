package com.jalvevel.newalbum;

/**
 * Implemented by AudioCacheService. Clients hold the service itself and call it directly, so
 * nothing is called through this type.
 */
public interface CacheServiceApi {
}
