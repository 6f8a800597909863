package com.mivorio.dev137436.app249763;

/**
 * One entry of an AudioCacheMap, keyed by the URL the track is downloaded from. The map hands out
 * copies, so an item read once keeps its values while the map changes.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR, READY
    }

    /**
     * The URL the entry is kept under; AudioCacheService.getCachePath turns it into the cached
     * file's path.
     */
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    /** True while the downloaded file is in the cache. */
    public boolean available;
    /** Path of the cached file, set when a download is queued. */
    String path = "";
    /** Playback position kept for the track. */
    int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.fileName = fileName;
        item.state = state;
        item.available = available;
        item.path = path;
        item.progress = progress;
        return item;
    }
}
