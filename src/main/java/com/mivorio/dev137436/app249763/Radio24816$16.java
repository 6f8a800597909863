package com.mivorio.dev137436.app249763;

final class Radio24816$16 implements TrackInfoListener {
	
	final Radio24816 this$0;            //ref. to the original object
	final AudioItem val$a;

	Radio24816$16(Radio24816 this$0, AudioItem val$a) {

		this.this$0 = this$0;
		this.val$a = val$a;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		
		// Dialog 3 is removed and the pending request is cancelled before any fields are set.
		this$0.removeDialog(3);
		this$0.cancelTrackInfoRequest();
		
		this$0.trackInfoTitle = val$a.title;
		
		if (info != null) {
			
		    this$0.trackInfoArtist = info.artist;
		    this$0.trackInfoAlbum = info.album;
		    this$0.trackInfoYear = info.year;
		} else {
			
		    // A missing result still shows the dialog, with empty artist, album and year.
		    this$0.trackInfoArtist = "";
		    this$0.trackInfoAlbum = "";
		    this$0.trackInfoYear = "";
		}
		
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		this$0.applyTrackInfo();
		this$0.showingTrackInfo = true;
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
	}
}
