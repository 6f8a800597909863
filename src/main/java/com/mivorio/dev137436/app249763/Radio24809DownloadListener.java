/*
 * Passes a finished stream-info result for one AudioItem to Radio24809.showTrackInfo. On a failure
 * it can store the returned html in lastBadHtml, which replaces any earlier value.
 */
package com.mivorio.dev137436.app249763;

final class Radio24809DownloadListener implements StreamInfoTask.DownloadListener2 {
	final Radio24809 radio;
	final AudioItem item;

	Radio24809DownloadListener(Radio24809 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 result) {
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int errorCode) {

		// Only these error codes keep the returned html
		if (errorCode == -3 || errorCode == -1) {
			radio.lastBadHtml = html;
		}
	}
}
