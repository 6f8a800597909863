/*
 * Fills Radio24815's track-info fields for one AudioItem from a tag lookup result. It then calls
 * updateTrackInfoViews, sets showingTrackInfo, calls applyTrackInfoShowing and shows dialog 2.
 */
package com.mivorio.dev137436.app249763;

final class Radio24815TrackInfoListener implements TrackInfoListener
{
	final Radio24815 outer;
	final AudioItem item;

	Radio24815TrackInfoListener(final Radio24815 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.outer.removeDialog(3);
		// hideTrackInfoProgress is called here, before the fields are assigned.
		this.outer.hideTrackInfoProgress();
		this.outer.trackInfoTitle = this.item.title;
		// If the result is null, artist, album and year become empty strings.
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
		this.outer.updateTrackInfoViews();
		this.outer.showingTrackInfo = true;
		this.outer.applyTrackInfoShowing();
		this.outer.showDialog(2);
	}
}
