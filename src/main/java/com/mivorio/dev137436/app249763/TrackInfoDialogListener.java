/*
 * Receives a track info lookup result for one AudioItem, fills the host's fields from it, then
 * closes dialog 3 and opens dialog 2 with the item's title and description.
 */
package com.mivorio.dev137436.app249763;

final class TrackInfoDialogListener
        implements TrackInfoListener
{
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        host.removeDialog(3);
        Radio24812.onTrackInfoLookupDone(host);
        host.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left blank.
        if (trackInfo != null)
        {
            host.trackInfoArtist = trackInfo.artist;
            host.trackInfoAlbum = trackInfo.album;
            host.trackInfoYear = trackInfo.year;
        }
        else
        {
            host.trackInfoArtist = "";
            host.trackInfoAlbum = "";
            host.trackInfoYear = "";
        }
        host.trackInfoShoutcast = "";
        host.trackInfoDescription = item.description;
        Radio24812.applyTrackInfo(host);
        host.showingTrackInfo = true;
        Radio24812.prepareTrackInfoDialog(host);
        host.showDialog(2);
    }

    final Radio24812 host;
    final AudioItem item;

    TrackInfoDialogListener(Radio24812 radio, AudioItem audioItem)
    {
        host = radio;
        item = audioItem;
    }
}
