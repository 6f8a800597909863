/*
 * Shows Radio24818's track-info dialog 2 for an AudioItem without tag data. Title and description
 * come from the item. Artist, album, year and shoutcast are emptied.
 */
package com.mivorio.dev137436.app249763;

final class Radio24818ShowInfoRunnable implements Runnable
{
	final Radio24818 radio;
	final AudioItem item;

	Radio24818ShowInfoRunnable(Radio24818 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

    @Override
	public final void run()
	{
    	radio.removeDialog(3);
    	// cancelDialog and removeTrackInfoDialog run before the fields are assigned. The tag
    	// listener calls removeTrackInfoDialog only after.
    	radio.cancelDialog();
    	radio.removeTrackInfoDialog();
    	radio.trackInfoTitle = item.title;
    	radio.trackInfoArtist = "";
		radio.trackInfoAlbum  = "";
		radio.trackInfoYear  = "";
		radio.trackInfoShoutcast  = "";
		radio.trackInfoDescription = item.description;
    	radio.setTrackInfoFields();
    	radio.showingTrackInfo = true;
    	radio.showDialog(2);
	}
}
