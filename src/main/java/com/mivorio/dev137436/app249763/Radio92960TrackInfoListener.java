/*
 * Applies a file's tags for the captured item to Radio92960's track-info texts and opens dialog 2
 * after removing dialog 3.
 */
package com.mivorio.dev137436.app249763;

final class Radio92960TrackInfoListener implements TrackInfoListener {
    final Radio92960 radio;
    final AudioItem item;

    Radio92960TrackInfoListener(Radio92960 radio, AudioItem item) {
    	this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        radio.removeDialog(3);
        Radio92960.clearTrackInfo(radio);

        radio.trackInfoTitle = item.title;

        // Without a result, artist, album and year are blank, while title and description still
        // come from the item.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Here the views are updated before showingTrackInfo is set and prepareTrackInfo runs.
        Radio92960.updateTrackInfoViews(radio);

        radio.showingTrackInfo = true;
        Radio92960.prepareTrackInfo(radio);
        radio.showDialog(2);
    }
}
