/*
 * Forwards a stream-status result for the item captured at construction to the Radio92959 it was
 * made for.
 */
package com.mivorio.dev137436.app249763;

final class Radio92959DownloadListener
implements StreamInfoTask.DownloadListener2
{
    Radio92959DownloadListener(Radio92959 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    public final void onError(String url, int code)
    {
        // Codes other than -3 and -1 are dropped; those two store the first argument in
        // lastBadHtml.
        if (code != -3 && code != -1)
        {
            return;
        } else
        {
            radio.lastBadHtml = url;
            return;
        }
    }

    public final void onTrackInfo(TrackInfo2 info)
    {
        radio.showTrackInfo(item, info);
    }

    final Radio92959 radio;
    final AudioItem item;
}
