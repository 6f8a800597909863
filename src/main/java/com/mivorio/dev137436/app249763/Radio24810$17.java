package com.mivorio.dev137436.app249763;

final class Radio24810$17 implements Runnable {
	final Radio24810 this$0;
	final AudioItem val$item;

	Radio24810$17(Radio24810 radio, AudioItem item) {
		this$0 = radio;
		val$item = item;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Radio24810.clearTrackInfo(this$0);
		Radio24810.updateTrackInfoViews(this$0);

		this$0.trackInfoTitle = val$item.title;

		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;

		Radio24810.refreshTrackInfoFields(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
