/*
 * Hands a stream-status result for the captured item to Radio92958.showTrackInfo.
 */
package com.mivorio.dev137436.app249763;

final class Radio92958DownloadListener implements StreamInfoTask.DownloadListener2 {
	final Radio92958 outer;
	final AudioItem item;

	Radio92958DownloadListener(Radio92958 radio, AudioItem item) {
		outer = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 info) {
		Radio92958.showTrackInfo(this.outer, this.item, info);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 keep the first argument in lastBadHtml; every other code is
		// ignored.
		if ((code == -3) || (code == -1))
			this.outer.lastBadHtml = url;
	}
}
