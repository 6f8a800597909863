/*
 * Forwards a stream-info result for one AudioItem to Radio24815.showTrackInfo, and keeps a
 * failure's html in lastBadHtml.
 */
package com.mivorio.dev137436.app249763;

final class Radio24815DownloadListener implements StreamInfoTask.DownloadListener2
{
	final Radio24815 outer;
	final AudioItem item;

	Radio24815DownloadListener(final Radio24815 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 streamInfo) {
		this.outer.showTrackInfo(this.item, streamInfo);
	}

	@Override
	public final void onError(String badHtml, int errorCode) {
		// Only codes -3 and -1 store the html. Every other code is ignored.
		switch (errorCode) {
			case -3:
			case -1:
				this.outer.lastBadHtml = badHtml;
				break;
		}
	}
}
