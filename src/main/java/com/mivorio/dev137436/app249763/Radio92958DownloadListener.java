package com.mivorio.dev137436.app249763;

final class Radio92958DownloadListener implements StreamInfoTask.DownloadListener2 {
	final Radio92958 outer;
	final AudioItem item;

	Radio92958DownloadListener(Radio92958 paramRadio, AudioItem paramAudioItem) {
		outer = paramRadio;
		item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 paramPage) {
		Radio92958.showTrackInfo(this.outer, this.item, paramPage);
	}

	@Override
	public final void onError(String paramString, int paramInt) {
		// Only error codes -3 and -1 keep the returned text in lastBadHtml. Other codes are
		// ignored.
		if ((paramInt == -3) || (paramInt == -1))
			this.outer.lastBadHtml = paramString;
	}
}
