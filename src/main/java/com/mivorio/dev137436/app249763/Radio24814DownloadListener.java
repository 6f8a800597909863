package com.mivorio.dev137436.app249763;

/**
 * Passes downloaded track info for item on to Radio24814.showTrackInfo.
 */
final class Radio24814DownloadListener
	implements StreamInfoTask.DownloadListener2
{
	
	final Radio24814 owner;
	final AudioItem item;

	Radio24814DownloadListener( Radio24814 radio, AudioItem item)
	{
		owner = radio;
		this.item = item;
	}

	/**
		 * Called upon completion.
		 * 
		 * @param info
		 *            the TrackInfo info
		 */
	 @Override
		public void onTrackInfo(TrackInfo2 info)
		{
			owner.showTrackInfo(item, info);
		}

		/**
		 * Called when a download fails.
		 * 
		 * @param error
		 *            error code
		 */
	 @Override
	public void onError(String html, int error)
		{

			// Only codes -3 and -1 store the html in lastBadHtml. Any other code is ignored and
			// leaves the earlier value.
			switch (error)
			{
				case -3 :
					owner.lastBadHtml = html;
					break;
				case -1 :
					owner.lastBadHtml = html;
					break;
			}

		}

}
