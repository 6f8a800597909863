package com.mivorio.dev137436.app249763;

final class Radio24814$17
	implements Runnable
{

	final Radio24814 this$0;
	final AudioItem val$item;

	Radio24814$17( Radio24814 radio24814, AudioItem audioitem)
	{
		this$0 = radio24814;
		val$item = audioitem;
	}

	 @Override
	public void run()
		{
			this$0.removeDialog(3);
			Radio24814.clearTrackInfoViews(this$0);
			Radio24814.prepareTrackInfoDialog(this$0);
			this$0.trackInfoTitle = val$item.title;
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
			this$0.trackInfoShoutcast = "";
			this$0.trackInfoDescription = val$item.description;
			Radio24814.refreshTrackInfoViews(this$0);
			this$0.showingTrackInfo = true;
			this$0.showDialog(2); // track info dialog
		}

}
