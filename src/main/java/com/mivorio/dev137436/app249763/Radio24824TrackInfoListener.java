/*
 * Fills a Radio24824 page's track texts when a tag read for one AudioItem ends, then shows dialog
 * 2 after removing dialog 3 and clearing the earlier track info through the page's static helpers.
 */
package com.mivorio.dev137436.app249763;

/**
 * Receives the track info of an item and shows it in the track info dialog.
 */
final class Radio24824TrackInfoListener implements TrackInfoListener
{

	final Radio24824 radio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(final TrackInfo info)
    {
        radio.removeDialog(3);
        Radio24824.clearTrackInfo(radio);
        radio.trackInfoTitle = item.title;
        
        // A null result still shows the dialog, with artist, album and year set empty; non-null
        // tags are copied as given, nulls included.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio24824.refreshTrackInfoFields(radio);
        radio.showingTrackInfo = true;
        // Runs after the texts are set and showingTrackInfo is true, whereas the runnable path
        // calls it before the texts are set.
        Radio24824.updateTrackInfoViews(radio);
        radio.showDialog(2);
    }

    Radio24824TrackInfoListener(Radio24824 radio, AudioItem item)
    {
        super();
        this.radio = radio;
        this.item = item;
    }
}
