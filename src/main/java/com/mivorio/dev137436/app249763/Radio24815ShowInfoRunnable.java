/*
 * Puts a Radio24815 item into dialog 2 without looked-up tags. The steps match
 * Radio24815TrackInfoListener, except that applyTrackInfoShowing runs before the fields are set
 * and before showingTrackInfo becomes true.
 */
package com.mivorio.dev137436.app249763;

final class Radio24815ShowInfoRunnable implements Runnable
{
	final Radio24815 outer;
	final AudioItem item;

	Radio24815ShowInfoRunnable(final Radio24815 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	/**
	 * Shows only the item's own title and description, with the other track fields cleared.
	 */
	@Override
	public final void run() {
		this.outer.removeDialog(3);
		this.outer.hideTrackInfoProgress();
		this.outer.applyTrackInfoShowing();
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.updateTrackInfoViews();
		// The flag is set after updateTrackInfoViews, so that call still runs with the flag's
		// earlier value.
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
