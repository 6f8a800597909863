/*
 * Shows track-info dialog 2 for an item with no fetched info: title and description come from the
 * item, and artist, album, year and shoutcast are emptied.
 */
package com.mivorio.dev137436.app249763;

final class Radio92960ShowInfoRunnable implements Runnable {
    final Radio92960 radio;
    final AudioItem item;

    Radio92960ShowInfoRunnable(Radio92960 radio, AudioItem item) {
    	this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio92960.clearTrackInfo(radio);
        // prepareTrackInfo runs before the fields are set here, whereas the tags listener calls it
        // after them.
        Radio92960.prepareTrackInfo(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio92960.updateTrackInfoViews(radio);
        // Set only after the views are updated, just before dialog 2 is shown.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
