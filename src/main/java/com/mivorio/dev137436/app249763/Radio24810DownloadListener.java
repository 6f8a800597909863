/*
 * Sends the stream info for one AudioItem to the static Radio24810.showTrackInfo, with the owner
 * as the first argument. On error codes -3 and -1 only, it saves the html in owner.lastBadHtml.
 */
package com.mivorio.dev137436.app249763;

final class Radio24810DownloadListener implements StreamInfoTask.DownloadListener2 {
	final Radio24810 owner;
	final AudioItem item;

	Radio24810DownloadListener(Radio24810 radio, AudioItem item) {
		owner = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		Radio24810.showTrackInfo(owner, item, trackInfo);
	}

	@Override
	public final void onError(String html, int code) {
		if ((code == -3) || (code == -1))
			owner.lastBadHtml = html;
	}
}
