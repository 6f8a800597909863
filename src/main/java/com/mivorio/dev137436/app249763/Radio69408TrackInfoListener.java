/*
 * Fills the outer page's track-info texts from a file's tags and opens dialog 2 after removing
 * dialog 3. Title and description come from the playlist item captured at construction in every
 * case, while artist, album and year come from the tags.
 */
package com.mivorio.dev137436.app249763;

final class Radio69408TrackInfoListener
    implements TrackInfoListener
{
	final Radio69408 outer;
	final AudioItem item;
    Radio69408TrackInfoListener(final Radio69408 radio, final AudioItem audioItem)
    {
        outer = radio;
        item = audioItem;
    }

    @Override
	public final void onTrackInfo(final TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        Radio69408.clearTrackInfo(outer);
        outer.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left blank.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio69408.refreshTrackInfoFields(outer);
        outer.showingTrackInfo = true;
        Radio69408.updateTrackInfoViews(outer);
        outer.showDialog(2);
    }
}
