/*
 * Shows the track-info dialog of a Radio24822 page when a tag read for one AudioItem ends: it
 * removes dialog 3, clears the request, sets the texts and shows dialog 2.
 */
package com.mivorio.dev137436.app249763;

final class Radio24822TrackInfoListener implements TrackInfoListener {
	final Radio24822 radio;
	final AudioItem item;
	
	Radio24822TrackInfoListener(Radio24822 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
    	radio.removeDialog(3);
    	radio.finishTrackInfoRequest();
		radio.trackInfoTitle = item.title;
		// A null result gives empty artist, album and year; otherwise the tags are copied as
		// given, nulls included.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
    	radio.trackInfoShoutcast = "";
    	radio.trackInfoDescription = item.description;
    	radio.updateTrackInfoFields();
    	radio.showingTrackInfo = true;
    	// Unlike the runnable path, updateTrackInfoViews runs here after the texts are set and
    	// showingTrackInfo is true.
    	radio.updateTrackInfoState();
    	radio.showDialog(2);
	}
}
