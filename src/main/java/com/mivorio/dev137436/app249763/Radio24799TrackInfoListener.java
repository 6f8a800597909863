/*
 * Receives fetched track info for an item and shows it in the owner's dialog 2, taking title and
 * description from the item and artist, album and year from the result.
 */
package com.mivorio.dev137436.app249763;

final class Radio24799TrackInfoListener implements TrackInfoListener {
	Radio24799TrackInfoListener(Radio24799 radio, AudioItem item) {
		owner = radio;
		this.item = item;
	}
	final Radio24799 owner;
	final AudioItem item;
	@Override
	public void onTrackInfo(TrackInfo ti) {
		owner.removeDialog(3);
		owner.prepareTrackInfo();
		owner.trackInfoTitle = item.title;
		if (ti != null) {
			owner.trackInfoArtist = ti.artist;
			owner.trackInfoAlbum = ti.album;
			owner.trackInfoYear = ti.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.applyTrackInfo();
		owner.showingTrackInfo = true;
		owner.refreshTrackInfo();
		owner.showDialog(2);
	}
}
