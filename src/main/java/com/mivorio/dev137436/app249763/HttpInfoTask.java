package com.mivorio.dev137436.app249763;

import android.media.MediaMetadataRetriever;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote track. Execute it with the track's http(s) url.
 */
class HttpInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    HttpInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws when the url can't be fetched or holds no audio
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
