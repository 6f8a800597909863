package com.mivorio.dev137436.app249763;

final class Radio24816$17 implements Runnable {
	
	final Radio24816 this$0;            //ref. to the original object
	final AudioItem val$a;

	Radio24816$17(Radio24816 this$0, AudioItem val$a) {
		
		this.this$0 = this$0;
		this.val$a = val$a;
	}

	@Override
	public final void run() {
		
		this$0.removeDialog(3);
		this$0.cancelTrackInfoRequest();
		// Unlike the lookup callback, this prepares the dialog before the track fields are
		// assigned. The item's title and description are still shown.
		this$0.prepareTrackInfoDialog();
		
		this$0.trackInfoTitle = val$a.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		this$0.applyTrackInfo();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
