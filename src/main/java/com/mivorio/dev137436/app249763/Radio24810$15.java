package com.mivorio.dev137436.app249763;

final class Radio24810$15 implements StreamInfoTask.DownloadListener2 {
	final Radio24810 this$0;
	final AudioItem val$item;

	Radio24810$15(Radio24810 radio, AudioItem item) {
		this$0 = radio;
		val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		Radio24810.showTrackInfo(this$0, val$item, trackInfo);
	}

	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 keep the HTML; every other error code is ignored.
		if ((code == -3) || (code == -1))
			this$0.lastBadHtml = html;
	}
}
