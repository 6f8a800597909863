/*
 * When run, fills the owner's track info from the item alone, then marks track info as showing and
 * opens dialog 2.
 */
package com.mivorio.dev137436.app249763;

final class Radio24799ShowInfoRunnable implements Runnable {
	Radio24799ShowInfoRunnable(Radio24799 radio, AudioItem item) {
		owner = radio;
		this.item = item;
	}
	final Radio24799 owner;
	final AudioItem item;
	@Override
	public void run() {
		owner.removeDialog(3);
		owner.prepareTrackInfo();
		owner.refreshTrackInfo();
		owner.trackInfoTitle = item.title;
		// No fetched data is used here, so these fields are blanked rather than left holding an
		// earlier track's values.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.applyTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
