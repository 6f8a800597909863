package com.mivorio.dev137436.app249763;

/**
 * Passes track info downloaded for one fixed item back to its owner.
 */
final class Radio24799DownloadListener implements StreamInfoTask.DownloadListener2 {
	Radio24799DownloadListener(Radio24799 radio, AudioItem item) {
		owner = radio;
		this.item = item;
	}
	final Radio24799 owner;
	final AudioItem item;

	@Override
	public void onTrackInfo(TrackInfo2 ti) {
		owner.showTrackInfo(item, ti);
	}
	@Override
	public void onError(String url, int loadStatus) {
		// Only load statuses -3 and -1 keep the URL.
		if (loadStatus == -3 ||
				loadStatus == -1) {
			// Other statuses leave lastBadHtml unchanged, so any earlier URL stays.
			owner.lastBadHtml = url;
		}
	}
}
