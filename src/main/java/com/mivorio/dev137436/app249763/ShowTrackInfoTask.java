/*
 * Runnable that shows the track info dialog for one AudioItem from its own title and description,
 * with artist, album, year and shoutcast fields blanked; it closes dialog 3 first and opens dialog
 * 2 last.
 */
package com.mivorio.dev137436.app249763;

final class ShowTrackInfoTask
        implements Runnable
{
    @Override
    public final void run()
    {
        host.removeDialog(3);
        Radio24812.onTrackInfoLookupDone(host);
        Radio24812.prepareTrackInfoDialog(host);
        host.trackInfoTitle = item.title;
        host.trackInfoArtist = "";
        host.trackInfoAlbum = "";
        host.trackInfoYear = "";
        host.trackInfoShoutcast = "";
        host.trackInfoDescription = item.description;
        Radio24812.applyTrackInfo(host);
        host.showingTrackInfo = true;
        host.showDialog(2);
    }

    final Radio24812 host;
    final AudioItem item;

    ShowTrackInfoTask(Radio24812 radio, AudioItem audioItem)
    {
        host = radio;
        item = audioItem;
    }
}
