/*
 * Forwards StreamInfoTask results to the owner: track info goes to processAndTestTrackInfo
 * together with the bound AudioItem, and some errors record the failing URL.
 */
package com.mivorio.dev137436.app249763;

final class TrackInfoDownloadListener implements StreamInfoTask.DownloadListener2
{
	final Radio24820 owner;
	final AudioItem item;

	TrackInfoDownloadListener(final Radio24820 owner, final AudioItem item) 
	{
		super();

		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo2 trackInfo) 
	{
		owner.processAndTestTrackInfo(item, trackInfo);
	}

	@Override 
	public final void onError(final String url, final int event)
	{
		// Only events -1 and -3 store the URL in lastBadHtmlUrl; other events are ignored.
		switch (event)
		{
			case -1:
			case -3:
			{
				owner.lastBadHtmlUrl = url;
				break;
			}
		}
	}

}
