package com.mivorio.dev137436.app249763;

final class Radio92960$15 implements TrackInfoThread.DownloadListener2 {
    final Radio92960 radio;
    final AudioItem item;

    Radio92960$15(Radio92960 radio, AudioItem item) {
    	this.radio = radio;
        this.item = item;
    }

    @Override
    public final void a(String html, int type) {
        // Only types -3 and -1 record the html. Other types leave lastBadHtml unchanged.
        if (type == -3 || type == -1) {
            radio.lastBadHtml = html;
        }
    }

    @Override
    public final void a(TrackInfo2 trackInfo) {
        Radio92960.showTrackInfo(radio, item, (trackInfo));
    }
}
