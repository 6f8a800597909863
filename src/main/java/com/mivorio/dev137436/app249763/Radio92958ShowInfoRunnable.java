package com.mivorio.dev137436.app249763;

final class Radio92958ShowInfoRunnable implements Runnable {
	final Radio92958 outer;
	final AudioItem item;

	Radio92958ShowInfoRunnable(Radio92958 paramRadio, AudioItem paramAudioItem) {
		outer = paramRadio;
		item = paramAudioItem;
	}

	@Override
	public final void run() {
        Radio92958 paramRadio = this.outer;
		this.outer.removeDialog(3);
        Radio92958.clearTrackInfo(paramRadio);
        Radio92958.updateTrackInfoViews(paramRadio);
		paramRadio.trackInfoTitle = this.item.title;
		paramRadio.trackInfoArtist = "";
		paramRadio.trackInfoAlbum = "";
		paramRadio.trackInfoYear = "";
		paramRadio.trackInfoShoutcast = "";
		paramRadio.trackInfoDescription = this.item.description;
		Radio92958.refreshTrackInfoFields(paramRadio);
		paramRadio.showingTrackInfo = true;
		paramRadio.showDialog(2);
	}
}
