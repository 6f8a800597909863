package com.mivorio.dev137436.app249763;

/**
 * Hears the tags that AssetInfoTask or HttpInfoTask read from a track, on the main thread.
 */
interface TrackInfoListener {
    /**
     * The tags of the file, or null when the file could not be read.
     */
    void onTrackInfo(TrackInfo info);
}
