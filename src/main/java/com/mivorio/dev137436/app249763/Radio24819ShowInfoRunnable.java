/*
 * Shows Radio24819's track-info dialog 2 for an AudioItem without tag data. It uses the owner's
 * trackTitle-style fields, sets the title and description from the item and empties the rest.
 */
package com.mivorio.dev137436.app249763;

final class Radio24819ShowInfoRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.cancelDialog();
        // cancelDialog and removeTrackInfoDialog run first. setTrackInfoFields follows only after
        // every field is assigned, and showingTrackInfo is set just before showDialog.
        radio.removeTrackInfoDialog();
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.setTrackInfoFields();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio24819 radio;
    final AudioItem item;

    Radio24819ShowInfoRunnable(Radio24819 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
}
