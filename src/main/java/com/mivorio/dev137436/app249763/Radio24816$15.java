package com.mivorio.dev137436.app249763;

final class Radio24816$15 implements StreamInfoTask.DownloadListener2 {
	
	final Radio24816 this$0;            //ref. to the original object
	final AudioItem val$a;

	Radio24816$15(Radio24816 this$0, AudioItem val$a) {
		
		this.this$0 = this$0;
		this.val$a = val$a;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo2 result) {
		
		this$0.showTrackInfo(val$a, result);
	}
	
	@Override
	public final void onError(String badHtml, int code) {
		
		// Only codes -3 and -1 keep the HTML. Other error codes leave lastBadHtml unchanged.
		if (code == -3 || code == -1)
			this$0.lastBadHtml = badHtml;
	}
}
