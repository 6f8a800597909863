/*
 * Shows dialog 2 for a Radio24810 item with only its title and description, and blanks artist,
 * album, year and shoutcast.
 */
package com.mivorio.dev137436.app249763;

final class Radio24810ShowInfoRunnable implements Runnable {
	final Radio24810 owner;
	final AudioItem item;

	Radio24810ShowInfoRunnable(Radio24810 radio, AudioItem item) {
		owner = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Radio24810.clearTrackInfo(owner);
		// Here the views are updated before the fields are assigned, while
		// Radio24810TrackInfoListener updates them after the fields are set.
		Radio24810.updateTrackInfoViews(owner);

		owner.trackInfoTitle = item.title;

		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		Radio24810.refreshTrackInfoFields(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
