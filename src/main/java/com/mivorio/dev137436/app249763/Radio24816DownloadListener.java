/*
 * Passes a stream-info result for one AudioItem to Radio24816.showTrackInfo. On error codes -3 and
 * -1 it stores the failure html in lastBadHtml, and it ignores any other code.
 */
package com.mivorio.dev137436.app249763;

final class Radio24816DownloadListener implements StreamInfoTask.DownloadListener2 {
	
	final Radio24816 owner;            //ref. to the original object
	final AudioItem item;

	Radio24816DownloadListener(Radio24816 owner, AudioItem item) {
		
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo2 result) {
		
		owner.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String badHtml, int code) {
		
		if (code == -3 || code == -1)
			owner.lastBadHtml = badHtml;
	}
}
