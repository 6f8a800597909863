/*
 * Forwards a stream-info result for one AudioItem to Radio24818.showTrackInfo, and keeps the body
 * of a failure in lastBadHtml.
 */
package com.mivorio.dev137436.app249763;

final class Radio24818DownloadListener implements StreamInfoTask.DownloadListener2
{
	final Radio24818 radio;
	final AudioItem item;

	Radio24818DownloadListener(final Radio24818 radio, final AudioItem item)
	{
    	this.radio = radio;
    	this.item = item;
    }

    @Override
	public final void onTrackInfo(final TrackInfo2 result)
	{
		radio.showTrackInfo(item, result);
	}

    @Override
	public final void onError(final String body, final int result)
	{
		// Codes -3 and -1 both store the body. Every other code leaves lastBadHtml as it was.
		switch (result)
		{
			case -3:
			case -1:
	    		radio.lastBadHtml = body;
	    		break;
		}
	}
}
