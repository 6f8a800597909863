package com.mivorio.dev137436.app249763;

final class Radio24803ShowInfoRunnable
    implements Runnable
{

    // Shows the track info dialog with only the item's own title and description.
    @Override
    public final void run()
    {
        // Dialog 3 is dismissed first. Artist, album, year and the shoutcast field stay blank.
        owner.removeDialog(3);
        owner.clearTrackInfo();
        // The view is refreshed before the fields below are set, unlike Radio24803TrackInfoListener, which
        // refreshes after.
        owner.refreshTrackInfoView();

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.prepareTrackInfoDialog();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Radio24803ShowInfoRunnable(Radio24803 radio, AudioItem item)
    {
        owner = radio;
        this.item = item;
    }

    private final Radio24803 owner;
    private final AudioItem item;
}
