/*
 * Passes fetched track info with its item to the owner's showTrackInfo, and on error codes -3 or
 * -1 stores the first error argument in the owner's lastBadHtml; other codes are ignored.
 */
package com.mivorio.dev137436.app249763;

final class Radio24795DownloadListener implements StreamInfoTask.DownloadListener2 {
    final Radio24795 owner;
    final AudioItem item;

    Radio24795DownloadListener(Radio24795 radio, AudioItem item) {
        this.owner = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 result) {
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String html, int code) {
        if (code == -3 || code == -1) {
            this.owner.lastBadHtml = html;
        }
    }
}
