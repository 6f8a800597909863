/*
 * Shows a file's tags for the captured item on Radio92958: it closes the progress dialog, sets the
 * page's track-info texts and opens the track-info dialog.
 */
package com.mivorio.dev137436.app249763;

final class Radio92958TrackInfoListener implements TrackInfoListener {
	final Radio92958 outer;
	final AudioItem item;

	Radio92958TrackInfoListener(Radio92958 radio, AudioItem item) {
		outer = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.outer.removeDialog(3);
        Radio92958.clearTrackInfo(outer);
		this.outer.trackInfoTitle = this.item.title;
		// With no tags, artist, album and year are blank; title and description come from the item
		// either way.
		if (trackInfo != null) {
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Radio92958.refreshTrackInfoFields(this.outer);
		this.outer.showingTrackInfo = true;
        Radio92958.updateTrackInfoViews(outer);
		this.outer.showDialog(2);
	}
}
