/*
 * Passes StreamInfoTask results for one AudioItem on to Radio24813: a result goes to
 * showTrackInfo, and the body of a failure may be stored in lastBadHtml.
 */
package com.mivorio.dev137436.app249763;

final class Radio24813DownloadListener
	implements StreamInfoTask.DownloadListener2
{
	final Radio24813 radio;
	final AudioItem item;
	
	Radio24813DownloadListener(Radio24813 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;		
	}
	
	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo)
	{
		radio.showTrackInfo(item, trackInfo);		
	}
	
	@Override
	public final void onError(String result, int errorCode)
	{
		// Codes -3 and -1 share one store. Any other code leaves lastBadHtml unchanged.
		switch (errorCode)
		{
		case -3:
		case -1:
			radio.lastBadHtml = result;
			break;
		}
	}
}
