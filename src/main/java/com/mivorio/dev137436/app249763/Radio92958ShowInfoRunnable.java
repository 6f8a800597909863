/*
 * Posted by fetchTrackInfo when a track's asset cannot be opened, this shows track-info dialog 2
 * with only the item's title and description.
 */
package com.mivorio.dev137436.app249763;

final class Radio92958ShowInfoRunnable implements Runnable {
	final Radio92958 outer;
	final AudioItem item;

	Radio92958ShowInfoRunnable(Radio92958 radio, AudioItem item) {
		outer = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
        Radio92958.clearTrackInfo(this.outer);
        Radio92958.updateTrackInfoViews(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Radio92958.refreshTrackInfoFields(this.outer);
		this.outer.showingTrackInfo = true;
		// Every field is set first, as the dialog is filled from them when shown.
		this.outer.showDialog(2);
	}
}
