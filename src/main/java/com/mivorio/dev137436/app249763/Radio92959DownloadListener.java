package com.mivorio.dev137436.app249763;

final class Radio92959DownloadListener
implements StreamInfoTask.DownloadListener2
{
    Radio92959DownloadListener(Radio92959 radio92959, AudioItem audioitem)
    {
        radio = radio92959;
        item = audioitem;
    }

    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 record the response text in lastBadHtml; all other codes are
        // ignored.
        if (i != -3 && i != -1)
        {
            return;
        } else
        {
            radio.lastBadHtml = s;
            return;
        }
    }

    public final void onTrackInfo(TrackInfo2 trackinfo)
    {
        // The item captured when this listener was created is shown, even if another item has been
        // selected since.
        radio.showTrackInfo(item, trackinfo);
    }

    final Radio92959 radio;
    final AudioItem item;
}
