package com.mivorio.dev137436.app249763;

/**
 * Passes downloaded track info for val$item on to Radio24814.showTrackInfo.
 */
final class Radio24814$15
	implements StreamInfoTask.DownloadListener2
{
	
	final Radio24814 this$0;
	final AudioItem val$item;

	Radio24814$15( Radio24814 radio24814, AudioItem audioitem)
	{
		this$0 = radio24814;
		val$item = audioitem;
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
			this$0.showTrackInfo(val$item, info);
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
					this$0.lastBadHtml = html;
					break;
				case -1 :
					this$0.lastBadHtml = html;
					break;
			}

		}

}
