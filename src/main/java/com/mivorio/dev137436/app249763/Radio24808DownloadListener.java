/*
 * Callback for the stream-info lookup of one Radio24808 AudioItem. A successful result goes to
 * showTrackInfo together with that item, and a failed one may record the url in the screen's
 * lastError field.
 */
package com.mivorio.dev137436.app249763;

final class Radio24808DownloadListener implements StreamInfoTask.DownloadListener2 {
    final Radio24808 radio;
    final AudioItem item;
    
    Radio24808DownloadListener(final Radio24808 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo2 trackInfo) {
        // The item comes from the constructor, not from trackInfo, so it is reported exactly as it
        // was when the listener was created.
        this.radio.showTrackInfo(this.item, trackInfo);
    }
    
    /**
     * Only codes -1 and -3 store the message in lastError; all other codes are ignored.
     */
    @Override
    public final void onError(final String url, final int code) {
        switch (code) {
            case -1:
            case -3: {
                this.radio.lastError = url;
                break;
            }
            default: {
                break;
            }
        }
    }
}
