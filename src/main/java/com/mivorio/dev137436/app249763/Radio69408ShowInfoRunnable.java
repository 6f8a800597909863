/*
 * Posted by fetchTrackInfo when a track's asset cannot be opened, this replaces the progress
 * dialog with the track-info dialog built from the item alone.
 */
package com.mivorio.dev137436.app249763;

/**
 * Fallback that shows dialog 2 with only the item's title and description. Every other track-info
 * field is emptied.
 */
final class Radio69408ShowInfoRunnable
    implements Runnable
{
	final Radio69408 outer;
	final AudioItem item;
    Radio69408ShowInfoRunnable(final Radio69408 radio, final AudioItem audioItem)
    {
        outer = radio;
        item = audioItem;
    }

    @Override
	public final void run()
    {
        outer.removeDialog(3);
        Radio69408.clearTrackInfo(outer);
        Radio69408.updateTrackInfoViews(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio69408.refreshTrackInfoFields(outer);
        outer.showingTrackInfo = true;
        // All fields and the flag are set before showDialog(2), so the dialog reads the new values
        // when it is prepared.
        outer.showDialog(2);
    }
}
