/*
 * Fills a Radio24819 page's track fields from one AudioItem and its tags when a tag read ends,
 * then shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev137436.app249763;

final class Radio24819TrackInfoListener
    implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        radio.cancelDialog();
        radio.trackTitle = item.title;
        // A null result still shows the dialog, with artist, album and year set to empty texts;
        // non-null tags are copied as given, nulls included.
        if(trackInfo != null)
        {
            radio.trackArtist = trackInfo.artist;
            radio.trackAlbum = trackInfo.album;
            radio.trackYear = trackInfo.year;
        } else
        {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        // Cleared on every call, so no status text from an earlier track stays in it.
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.setTrackInfoFields();
        radio.showingTrackInfo = true;
        radio.removeTrackInfoDialog();
        radio.showDialog(2);
    }

    final Radio24819 radio;
    final AudioItem item;

    Radio24819TrackInfoListener(Radio24819 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
}
