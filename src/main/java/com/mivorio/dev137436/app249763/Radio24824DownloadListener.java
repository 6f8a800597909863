/*
 * Hands a stream-info fetch's result for one AudioItem to a Radio24824 page: info goes to
 * showTrackInfo, and an error's text is kept in lastBadHtml.
 */
package com.mivorio.dev137436.app249763;

/**
 * Listener for the track info download of an item.
 */
final class Radio24824DownloadListener implements StreamInfoTask.DownloadListener2
{
    final Radio24824 radio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(final TrackInfo2 tracks) {
        radio.showTrackInfo(item, tracks);
    }

    @Override
    public final void onError(final String html, final int code) {
        // Only codes -3 and -1 store the text; for example, -2 falls through and changes nothing.
        if (code == -3 || code == -1)
        {
            this.radio.lastBadHtml = html;
            return;
        }
    }

    Radio24824DownloadListener(Radio24824 radio, AudioItem item)
    {
        super();
        this.radio = radio;
        this.item = item;
    }
}
