/*
 * Callback for a stream-info download on one audio item: track info is passed to
 * Radio24811.deliverTrackInfo, and for error codes -3 or -1 the returned HTML is kept in
 * radio.lastBadHtml.
 */
package com.mivorio.dev137436.app249763;

final class AudioItemLoadListener implements StreamInfoTask.DownloadListener2
{
	final AudioItem item;
	final Radio24811 radio;

	AudioItemLoadListener(Radio24811 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 info)
	{
		Radio24811.deliverTrackInfo(radio, item, info);
	}

	@Override
	public final void onError(String html, int error)
	{
		switch (error)
		{
			case -3:
			case -1:
				radio.lastBadHtml = html;
			default:
				break;
		}
	}
}
