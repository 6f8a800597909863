package com.mivorio.dev137436.app249763;

/**
 * What the pages hold of the cache: AudioCacheService implements it.
 */
public interface CacheLoader {
    /**
     * Told of every state an AudioCacheMap records for a URL.
     */
    interface CacheListener {
        void setStatus(String fromUrl, CacheItem.CacheState state);
    }
}
