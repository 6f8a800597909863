/*
 * Shows Radio24813's track-info dialog 2 for an AudioItem that has no tag data. Only the title and
 * description are set. Artist, album, year and shoutcast are emptied.
 */
package com.mivorio.dev137436.app249763;

final class Radio24813ShowInfoRunnable
	implements Runnable
{
	final Radio24813 radio;
	final AudioItem item;
	
	Radio24813ShowInfoRunnable(Radio24813 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;		
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog(3);

		radio.clearTrackInfo();
		// prepareTrackInfoDialog runs here before the fields are assigned.
		// Radio24813TrackInfoListener calls it after.
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
