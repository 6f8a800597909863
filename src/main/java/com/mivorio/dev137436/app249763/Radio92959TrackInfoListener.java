/*
 * Fills Radio92959's track-info texts from a file's tags for the captured item. It then marks them
 * as showing and opens dialog 2 once dialog 3 is removed.
 */
package com.mivorio.dev137436.app249763;

final class Radio92959TrackInfoListener
    implements TrackInfoListener
{
    Radio92959TrackInfoListener(Radio92959 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        Radio92959.clearTrackInfo(radio);
        radio.trackInfoTitle = item.title;
        // A null result leaves artist, album and year blank; the title and description still come
        // from the item.
        if (trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The shoutcast text is cleared for every tag result.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio92959.refreshTrackInfoFields(radio);
        radio.showingTrackInfo = true;
        Radio92959.updateTrackInfoViews(radio);
        radio.showDialog(2);
    }

    final Radio92959 radio;
    final AudioItem item;
}
