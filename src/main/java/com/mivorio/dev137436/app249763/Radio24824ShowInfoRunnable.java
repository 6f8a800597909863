/*
 * Shows the track-info dialog for one AudioItem on a Radio24824 page, with the title and
 * description from the item and artist, album, year and shoutcast left empty.
 */
package com.mivorio.dev137436.app249763;

/**
 * Shows the track info dialog for an item without any extra track info.
 */
final class Radio24824ShowInfoRunnable implements Runnable
{

	final Radio24824 radio;
    final AudioItem item;


    @Override
    public final void run() {
        radio.removeDialog(3);
        // The page's static helpers take the page as their argument; clearTrackInfo and
        // updateTrackInfoViews run before the texts are set, refreshTrackInfoFields after.
        Radio24824.clearTrackInfo(radio);
        Radio24824.updateTrackInfoViews(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio24824.refreshTrackInfoFields(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    Radio24824ShowInfoRunnable(Radio24824 radio, AudioItem item)
    {
        super();
        this.radio = radio;
        this.item = item;
    }
}
