/*
 * Receives a stream-info fetch's result for one AudioItem on a Radio24822 page and hands
 * successful info to onStreamInfoDownloaded, which calls showTrackInfo.
 */
package com.mivorio.dev137436.app249763;

final class Radio24822DownloadListener implements StreamInfoTask.DownloadListener2 {
	final Radio24822 radio;
	final AudioItem item;
	
	Radio24822DownloadListener(Radio24822 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
    @Override
    public final void onTrackInfo(final TrackInfo2 trackInfo) {
    	radio.onStreamInfoDownloaded(item, trackInfo);
    }
    
    @Override
    public final void onError(String contents, int messageId) {
        // Codes -3 and -1 store the first argument in lastHtml, which
        // Radio24822.lastStreamWithoutStatus returns; every other code is ignored.
        switch (messageId) {
	        case -3:
	        case -1: {
	        	radio.lastHtml = contents;
	        	break;
	        }
	    }
    }
}
