/*
 * Handles a StreamInfoTask download for one AudioItem: a result is passed on to
 * host.startTrackInfoLookup, and only error codes -3 and -1 keep the returned content in
 * host.lastBadHtml.
 */
package com.mivorio.dev137436.app249763;

final class TrackInfoLookupCallback implements StreamInfoTask.DownloadListener2
{
    final Radio24812 host;
    final AudioItem item;

    TrackInfoLookupCallback(Radio24812 radio, AudioItem audioItem)
    {
        host = radio;
        item = audioItem;
    }

    @Override
    public final void onError(String content, int code)
    {
        if ((code == -3) || (code == -1))
            host.lastBadHtml = content;

    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo)
    {
        host.startTrackInfoLookup(item, trackInfo);
    }
}
