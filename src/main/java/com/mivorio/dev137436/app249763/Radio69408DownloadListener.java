package com.mivorio.dev137436.app249763;

/**
 * Passes downloaded track info, with the item captured at construction, to showTrackInfo on the
 * outer Radio69408.
 */
final class Radio69408DownloadListener
    implements StreamInfoTask.DownloadListener2
{
	final Radio69408 outer;
	final AudioItem item;
    Radio69408DownloadListener(final Radio69408 radio, final AudioItem audioItem)
    {
        outer = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo2 trackInfo)
    {
        Radio69408.showTrackInfo(outer, item, trackInfo);
    }

    @Override
    public final void onError(final String badHtml, final int errorType)
    {
    	// Only error types -1 and -3 keep the raw response in lastBadHtml. Other errors are
    	// ignored.
    	if (errorType==-3 || errorType==-1) {
    		outer.lastBadHtml = badHtml;
    	}
    }
}
