/*
 * Shows dialog 2 for a Radio24814 item with just its title and description, leaving artist, album,
 * year and shoutcast blank.
 */
package com.mivorio.dev137436.app249763;

final class Radio24814ShowInfoRunnable
	implements Runnable
{

	final Radio24814 owner;
	final AudioItem item;

	Radio24814ShowInfoRunnable( Radio24814 radio, AudioItem item)
	{
		owner = radio;
		this.item = item;
	}

	 @Override
	public void run()
		{
			owner.removeDialog(3);
			Radio24814.clearTrackInfoViews(owner);
			// The dialog is prepared before the fields are set here, while
			// Radio24814TrackInfoListener prepares it only after filling them.
			Radio24814.prepareTrackInfoDialog(owner);
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			Radio24814.refreshTrackInfoViews(owner);
			owner.showingTrackInfo = true;
			owner.showDialog(2); // track info dialog
		}

}
