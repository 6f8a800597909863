/*
 * Fills Radio24814's track-info fields for one AudioItem from a tag result, then shows dialog 2.
 * It goes through static Radio24814 helpers that take the owner as their argument.
 */
package com.mivorio.dev137436.app249763;

final class Radio24814TrackInfoListener
	implements TrackInfoListener
{

	final Radio24814 owner;
	final AudioItem item;

	Radio24814TrackInfoListener( Radio24814 radio, AudioItem item)
	{
		owner = radio;
		this.item = item;
	}

	 @Override
	public void onTrackInfo(TrackInfo info)
		{
	        owner.removeDialog(3);

			Radio24814.clearTrackInfoViews(owner);
			owner.trackInfoTitle = item.title;

			// On a null result, artist, album and year are set to empty strings.
			if (info != null)
			{
				owner.trackInfoArtist = info.artist;
				owner.trackInfoAlbum = info.album;
				owner.trackInfoYear = info.year;
			}
			else
			{
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}

			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;

			// This refresh runs after every field, including the emptied shoutcast, has been
			// assigned.
			Radio24814.refreshTrackInfoViews(owner);

			owner.showingTrackInfo = true;
			Radio24814.prepareTrackInfoDialog(owner);
			owner.showDialog(2); // track info dialog
		}

}
