/*
 * Receives the tag result for one AudioItem and shows it on Radio24803's track-info dialog.
 * onTrackInfo writes the owner's shared trackInfo fields from the item and the result, then
 * prepares the dialog, sets showingTrackInfo, refreshes the view and shows dialog 2.
 */
package com.mivorio.dev137436.app249763;

final class Radio24803TrackInfoListener
    implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // removeDialog discards managed dialog 3, so a later showDialog(3) builds it again.
        owner.removeDialog(3);
        owner.clearTrackInfo();

        owner.trackInfoTitle = item.title;

        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if(trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = item.description;

        owner.prepareTrackInfoDialog();
        owner.showingTrackInfo = true;
        owner.refreshTrackInfoView();
        owner.showDialog(2);
    }

    Radio24803TrackInfoListener(Radio24803 radio, AudioItem item)
    {
        owner = radio;
        this.item = item;
    }

    private final Radio24803 owner;
    private final AudioItem item;
}
