/*
 * Puts a Radio24809 item into dialog 2 without looked-up tags. It follows the same steps as
 * Radio24809TrackInfoListener, except that prepareTrackInfoDialog runs before the fields are
 * filled instead of after checkTrackInfo and the showingTrackInfo flag.
 */
package com.mivorio.dev137436.app249763;

/**
 * Fallback with only the item's title and description; the other fields are blanked.
 */
final class Radio24809ShowInfoRunnable implements Runnable {
	final Radio24809 radio;
	final AudioItem item;

	Radio24809ShowInfoRunnable(Radio24809 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.checkTrackInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
