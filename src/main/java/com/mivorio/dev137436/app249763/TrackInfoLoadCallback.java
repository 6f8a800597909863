/*
 * Forwards stream track info for one AudioItem to the activity's showTrackInfo; on error it keeps
 * the returned HTML only for response codes -1 and -3 and ignores all others.
 */
package com.mivorio.dev137436.app249763;

final class TrackInfoLoadCallback implements StreamInfoTask.DownloadListener2 {
	final Radio24817 outer;
	final AudioItem item;

	TrackInfoLoadCallback(Radio24817 radio, AudioItem item) {
		this.outer = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		outer.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String html, int responseCode) {
		if (responseCode == -1 || responseCode == -3) {
			outer.lastBadHtml = html;
		}
	}
}
