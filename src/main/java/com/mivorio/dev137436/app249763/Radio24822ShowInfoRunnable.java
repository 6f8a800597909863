/*
 * Shows the track-info dialog for one AudioItem on a Radio24822 page with the item's title and
 * description and empty artist, album, year and shoutcast texts.
 */
package com.mivorio.dev137436.app249763;

final class Radio24822ShowInfoRunnable implements Runnable {
	final Radio24822 radio;
	final AudioItem item;
	
	Radio24822ShowInfoRunnable(Radio24822 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
    	// clearTrackInfo and updateTrackInfoViews run here, before the new texts are set;
    	// refreshTrackInfoFields runs after them, and dialog 2 is shown last.
    	radio.finishTrackInfoRequest();
		radio.updateTrackInfoState();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
    	radio.trackInfoShoutcast = "";
    	radio.trackInfoDescription = item.description;
    	radio.updateTrackInfoFields();
    	radio.showingTrackInfo = true;
    	radio.showDialog(2);
	}
}
