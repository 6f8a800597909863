package com.mivorio.dev137436.app249763;

/**
 * Passes a stream-info result to showTrackInfo together with the item captured at creation.
 */
final class Radio24796$15 implements StreamInfoTask.DownloadListener2 {
    final Radio24796 this$0;
    final AudioItem val$audioItem;

    Radio24796$15(Radio24796 radio, AudioItem item) {
        this.this$0 = radio;
        this.val$audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 result) {
        this.this$0.showTrackInfo(this.val$audioItem, result);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 keep the HTML in lastBadHtml; every other error is dropped.
        if (code == -3 || code == -1) {
            this.this$0.lastBadHtml = html;
        }
    }
}
