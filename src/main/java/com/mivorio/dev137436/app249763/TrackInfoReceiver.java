/*
 * Applies a TrackInfo to the owner. Title and description come from the AudioItem; artist, album
 * and year come from the result, or are blanked when it is null. The shoutcast field is always
 * cleared. Then it refreshes media info, marks track info tested and shows dialog 2.
 */
package com.mivorio.dev137436.app249763;

final class TrackInfoReceiver implements TrackInfoListener 
{
	final Radio24820 owner;
	final AudioItem item;

	TrackInfoReceiver(final Radio24820 owner, final AudioItem item) 
	{
		super();

		this.owner = owner;
		this.item = item;
	}

	@Override 
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.dismissTestHtmlProgress();

		owner.trackTitle = item.title;

		if (trackInfo != null)
		{
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		}
		else
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}

		owner.trackShoutcast = "";
		owner.trackDescription = item.description;		
		owner.updateMediaInfo();
		owner.showingTrackInfo = true;
		owner.markTrackInfoTested();
		owner.showDialog(2);	
	}
	

}
