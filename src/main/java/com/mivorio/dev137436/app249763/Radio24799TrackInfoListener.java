package com.mivorio.dev137436.app249763;

final class Radio24799TrackInfoListener implements TrackInfoListener {
	Radio24799TrackInfoListener(Radio24799 mas, AudioItem item) {
		owner = mas;
		this.item = item;
	}
	final Radio24799 owner;
	final AudioItem item;
	@Override
	public void onTrackInfo(TrackInfo ti) {
		final AudioItem _item = item;
		final TrackInfo _ti = ti;
		owner.removeDialog(3);
		owner.prepareTrackInfo();
		owner.trackInfoTitle = _item.title;
		// A null TrackInfo leaves artist, album and genre empty rather than null.
		if (_ti != null) {
			owner.trackInfoArtist = _ti.artist;
			owner.trackInfoAlbum = _ti.album;
			owner.trackInfoYear = _ti.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = _item.description;
		owner.applyTrackInfo();
		// Set after applyTrackInfo and before the dialog is shown.
		owner.showingTrackInfo = true;
		owner.refreshTrackInfo();
		owner.showDialog(2);
	}
}
