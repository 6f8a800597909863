package com.mivorio.dev137436.app249763;

final class Radio24814$16
	implements TrackInfoListener
{

	final Radio24814 this$0;
	final AudioItem val$item;

	Radio24814$16( Radio24814 radio24814, AudioItem audioitem)
	{
		this$0 = radio24814;
		val$item = audioitem;
	}

	 @Override
	public void onTrackInfo(TrackInfo info)
		{
	        // Dialog 3 is removed before track info dialog 2 is shown.
	        this$0.removeDialog(3);

			Radio24814.clearTrackInfoViews(this$0);
			this$0.trackInfoTitle = val$item.title;

			if (info != null)
			{
				this$0.trackInfoArtist = info.artist;
				this$0.trackInfoAlbum = info.album;
				this$0.trackInfoYear = info.year;
			}
			else
			{
				this$0.trackInfoArtist = "";
				this$0.trackInfoAlbum = "";
				this$0.trackInfoYear = "";
			}

			// The shoutcast field is always blank here. The description always comes from the
			// item.
			this$0.trackInfoShoutcast = "";
			this$0.trackInfoDescription = val$item.description;

			Radio24814.refreshTrackInfoViews(this$0);

			this$0.showingTrackInfo = true;
			Radio24814.prepareTrackInfoDialog(this$0);
			this$0.showDialog(2); // track info dialog
		}

}
