/*
 * Takes the tag lookup result for one Radio24810 item and shows it in dialog 2. Title and
 * description come from the item, and artist, album and year come from trackInfo, or are blank
 * when it is null.
 */
package com.mivorio.dev137436.app249763;

final class Radio24810TrackInfoListener implements TrackInfoListener {
	final Radio24810 owner;
	final AudioItem item;

	Radio24810TrackInfoListener(Radio24810 radio, AudioItem item) {
		owner = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		Radio24810.clearTrackInfo(owner);

		owner.trackInfoTitle = item.title;

		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		Radio24810.refreshTrackInfoFields(owner);
		// showingTrackInfo is already true when updateTrackInfoViews runs, which is the reverse of
		// Radio24810ShowInfoRunnable.
		owner.showingTrackInfo = true;
		Radio24810.updateTrackInfoViews(owner);
		owner.showDialog(2);
	}
}
