package com.mivorio.dev137436.app249763;

final class Radio24825DownloadListener implements StreamInfoTask.DownloadListener2 {
    final Radio24825 owner;
    final AudioItem item;

    Radio24825DownloadListener(Radio24825 owner, AudioItem audioitem) {
        this.owner = owner;
        item = audioitem;
    }

    /**
     * Passes the downloaded info to the owner for this item.
     */
    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo) {
        owner.showTrackInfo(item, trackinfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Only result codes -3 and -1 keep the response text; other codes are ignored.
        if (i == -3 || i == -1)
            owner.lastBadHtml = s;
    }
}
