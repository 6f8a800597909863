package com.mivorio.dev137436.app249763;

final class Radio92958TrackInfoListener implements TrackInfoListener {
	final Radio92958 outer;
	final AudioItem item;

	Radio92958TrackInfoListener(Radio92958 paramRadio, AudioItem paramAudioItem) {
		outer = paramRadio;
		item = paramAudioItem;
	}

	/**
	 * Missing metadata falls back to empty strings, so no field is null. All fields are set before
	 * showDialog(2) so the dialog reads current values.
	 */
	@Override
	public final void onTrackInfo(TrackInfo paramMetadata) {
		this.outer.removeDialog(3);
        Radio92958.clearTrackInfo(outer);
		this.outer.trackInfoTitle = this.item.title;
		if (paramMetadata != null) {
			this.outer.trackInfoArtist = paramMetadata.artist;
			this.outer.trackInfoAlbum = paramMetadata.album;
			this.outer.trackInfoYear = paramMetadata.year;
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
