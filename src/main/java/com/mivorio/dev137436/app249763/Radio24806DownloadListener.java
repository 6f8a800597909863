/*
 * Forwards a stream-info result for one AudioItem to Radio24806.showTrackInfo. On error codes -3
 * and -1 it keeps the returned html in lastBadHtml, and it ignores any other code.
 */
package com.mivorio.dev137436.app249763;

final class Radio24806DownloadListener implements StreamInfoTask.DownloadListener2 {
final Radio24806 activity;
final AudioItem item;

Radio24806DownloadListener(Radio24806 radio, AudioItem item) {
this.activity = radio;
this.item = item;
}

@Override
public final void onTrackInfo(TrackInfo2 info) {
this.activity.showTrackInfo(this.item, info);
}

@Override
public final void onError(String html, int code) {
	if (code == -3 || code == -1) {
this.activity.lastBadHtml = html;
}
}
}
