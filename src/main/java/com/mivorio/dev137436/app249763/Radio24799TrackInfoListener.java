package com.mivorio.dev137436.app249763;

final class Radio24799TrackInfoListener implements TrackInfoListener {
	Radio24799TrackInfoListener(Radio24799 mas, AudioItem item) {
		owner = mas;
		this.item = item;
	}
	final Radio24799 owner;
	final AudioItem item;
	@Override
	public void onTrackInfoReceived(TrackInfo ti) {
		final AudioItem _item = item;
		final TrackInfo _ti = ti;
		owner.removeDialog(3);
		owner.prepareTrackInfo();
		owner.infoTitle = _item.title;
		// A null TrackInfo leaves artist, album and genre empty rather than null.
		if (_ti != null) {
			owner.infoArtist = _ti.artist;
			owner.infoAlbum = _ti.album;
			owner.infoGenre = _ti.genre;
		}
		else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}
		owner.infoComment = "";
		owner.infoDescription = _item.description;
		owner.applyTrackInfo();
		// Set after applyTrackInfo and before the dialog is shown.
		owner.trackInfoReady = true;
		owner.refreshTrackInfo();
		owner.showDialog(2);
	}
}
