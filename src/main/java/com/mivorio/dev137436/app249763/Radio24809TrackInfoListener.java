/*
 * Writes one AudioItem's title and description, and a tag result's artist, album and year, into
 * Radio24809's track-info fields. It then runs checkTrackInfo and prepareTrackInfoDialog and shows
 * dialog 2.
 */
package com.mivorio.dev137436.app249763;

final class Radio24809TrackInfoListener implements TrackInfoListener {
	final Radio24809 radio;
	final AudioItem item;

	Radio24809TrackInfoListener(Radio24809 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo rawTrackInfo) {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings.
		if (rawTrackInfo != null) {
			radio.trackInfoArtist = rawTrackInfo.artist;
			radio.trackInfoAlbum = rawTrackInfo.album;
			radio.trackInfoYear = rawTrackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// The shoutcast field is emptied on every call of this listener.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.checkTrackInfo();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
