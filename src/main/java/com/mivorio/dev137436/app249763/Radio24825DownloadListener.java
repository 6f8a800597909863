/*
 * Receives a stream-info fetch's result for one AudioItem on a Radio24825 page and passes
 * successful info to showTrackInfo.
 */
package com.mivorio.dev137436.app249763;

final class Radio24825DownloadListener implements StreamInfoTask.DownloadListener2 {
    final Radio24825 owner;
    final AudioItem item;

    Radio24825DownloadListener(Radio24825 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 store the text in lastBadHtml; any other code does nothing.
        if (code == -3 || code == -1)
            owner.lastBadHtml = url;
    }
}
