package com.mivorio.dev137436.app249763;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the track-info fetches (StreamInfoTask, AssetInfoTask, HttpInfoTask). Each runs once in
 * the background and hands its result to its listener on the main thread. A page keeps the
 * running task so that cancelling the progress dialog can stop it with cancel(true); a cancelled
 * task tells its listener nothing.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * The tags of the file a retriever has been set to.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        return info;
    }
}
