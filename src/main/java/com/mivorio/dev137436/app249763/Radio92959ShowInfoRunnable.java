/*
 * Shows a track's own title and description, with no tags or stream status, in dialog 2 on
 * Radio92959 after removing dialog 3.
 */
package com.mivorio.dev137436.app249763;

final class Radio92959ShowInfoRunnable
    implements Runnable
{
    Radio92959ShowInfoRunnable(Radio92959 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    public final void run()
    {
        radio.removeDialog(3);
        Radio92959.clearTrackInfo(radio);
        Radio92959.updateTrackInfoViews(radio);
        radio.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are blank here, so only the title and description
        // carry text.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio92959.refreshTrackInfoFields(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio92959 radio;
    final AudioItem item;
}
