/*
 * Fills Radio24818's track-info fields for one AudioItem from a tag lookup result, then shows
 * dialog 2.
 */
package com.mivorio.dev137436.app249763;

final class Radio24818TrackInfoListener implements TrackInfoListener
{
	final Radio24818 radio;
	final AudioItem item;

	Radio24818TrackInfoListener(final Radio24818 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

    @Override
	public final void onTrackInfo(final TrackInfo details)
	{
    	radio.removeDialog(3);
    	radio.cancelDialog();
    	radio.trackInfoTitle = item.title;
    	// If details is null, artist, album and year become empty strings.
    	if (details != null)
    	{
	    	radio.trackInfoArtist = details.artist;
			radio.trackInfoAlbum = details.album;
			radio.trackInfoYear = details.year;
    	}
    	else
    	{
    		radio.trackInfoArtist = "";
    		radio.trackInfoAlbum = "";
    		radio.trackInfoYear = "";
    	}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
    	// setTrackInfoFields runs after every field is assigned. removeTrackInfoDialog follows
    	// once showingTrackInfo is set.
    	radio.setTrackInfoFields();
    	radio.showingTrackInfo = true;
    	radio.removeTrackInfoDialog();
    	radio.showDialog(2);
	}
}
