/*
 * Shows track info for one AudioItem once a lookup completes: it closes the progress dialog, takes
 * title and description from the item and artist, album and year from the result, updates the
 * views and opens the track-info dialog.
 */
package com.mivorio.dev137436.app249763;

final class TrackInfoLoadedListener implements TrackInfoListener {
	final Radio24817 outer;
	final AudioItem item;

	TrackInfoLoadedListener(Radio24817 radio, AudioItem item) {
		this.outer = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);	// track info progress dialog
		Radio24817.dismissTrackInfoProgress(outer);
		outer.trackInfoTitle = item.title;
		// A null result still opens the dialog, with the artist, album and year fields left blank.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Radio24817.updateTrackInfoViews(outer);
		outer.trackInfoShowing = true;
		Radio24817.refreshTrackInfoDialog(outer);
		outer.showDialog(2);	// track info dialog
	}
}
