/*
 * Forwards a stream-info result for one AudioItem to Radio24819.showTrackInfo. For error codes -3
 * and -1 it stores the text passed as url in lastBadHtml.
 */
package com.mivorio.dev137436.app249763;

final class Radio24819DownloadListener
    implements StreamInfoTask.DownloadListener2
{

    @Override
    public final void onTrackInfo(TrackInfo2 info)
    {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Codes -2, 0, 1 and 2 share the default branch and return without a change. Only -3 and
        // -1 reach the store.
        switch(code)
        {
        case -2: 
        case 0: 
        case 1: 
        case 2: 
        default:
            return;

        case -3: 
        case -1: 
            radio.lastBadHtml = url;
            break;
        }
    }

    final Radio24819 radio;
    final AudioItem item;

    Radio24819DownloadListener(Radio24819 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
}
