/*
 * Fills Radio24813's track-info fields for one AudioItem from a tag lookup result, then shows
 * dialog 2.
 */
package com.mivorio.dev137436.app249763;

final class Radio24813TrackInfoListener
	implements TrackInfoListener
{
	final Radio24813 radio;
	final AudioItem item;
	
	Radio24813TrackInfoListener(Radio24813 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;		
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		radio.removeDialog(3);

		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		// If the result is null, artist, album and year become empty strings.
		if (trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
				
		// updateTrackInfoViews runs only after every field is assigned. prepareTrackInfoDialog
		// follows once showingTrackInfo is set.
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
