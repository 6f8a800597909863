/*
 * Passes a stream's track info, with the item captured at construction, to the page's
 * showTrackInfo, and keeps the response text for error types -3 and -1.
 */
package com.mivorio.dev137436.app249763;

final class Radio92960DownloadListener implements StreamInfoTask.DownloadListener2 {
    final Radio92960 radio;
    final AudioItem item;

    Radio92960DownloadListener(Radio92960 radio, AudioItem item) {
    	this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String html, int type) {
        // Only types -3 and -1 record the html. Other types leave lastBadHtml unchanged.
        if (type == -3 || type == -1) {
            radio.lastBadHtml = html;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        // The captured item is used, even if another track was chosen later.
        radio.showTrackInfo(item, trackInfo);
    }
}
