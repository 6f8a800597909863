/*
 * Receives a stream-info fetch's result for one AudioItem on a Radio24823 page, passing info to
 * showTrackInfo.
 */
package com.mivorio.dev137436.app249763;

final class Radio24823DownloadListener implements StreamInfoTask.DownloadListener2 {
	final Radio24823 outer;
	
	Radio24823DownloadListener(Radio24823 radio, AudioItem item) {
		outer = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo2 ti) {
		outer.showTrackInfo(item, ti);
	}
	
	@Override
	public final void onError(String text, int code) {
		// Any code other than -3 or -1 returns early, so only those two store the text in
		// lastBadHtml.
		if(-3 != code && -1 != code) {
			return;
		}
		
		outer.lastBadHtml = text;
	}
	
	final AudioItem item;
}
