/*
 * Fills the activity's track-info fields from an AudioItem alone, leaving artist, album, year and
 * Shoutcast blank, then shows the track-info dialog in place of the progress dialog.
 */
package com.mivorio.dev137436.app249763;

final class ShowTrackInfoRunnable implements Runnable {
	final Radio24817 outer;
	final AudioItem item;

	ShowTrackInfoRunnable(Radio24817 radio, AudioItem item) {
		this.outer = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);	// track info progress dialog
		Radio24817.dismissTrackInfoProgress(outer);
		Radio24817.refreshTrackInfoDialog(outer);
		// The fields are set before updateTrackInfoViews so the views show this item's values.
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Radio24817.updateTrackInfoViews(outer);
		outer.trackInfoShowing = true;
		outer.showDialog(2);	// track info dialog
	}
}
