/*
 * Fills the owner's track fields from the AudioItem alone, blanking artist, album, year and the
 * shoutcast field, then refreshes media info and shows dialog 2 in place of dialog 3.
 */
package com.mivorio.dev137436.app249763;

final class BasicTrackInfoRunnable implements Runnable
{
	final Radio24820 owner;
	final AudioItem item;

	BasicTrackInfoRunnable(final Radio24820 owner, final AudioItem item) 
	{
		super();

		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() 
	{
		owner.removeDialog(3);
		owner.dismissTestHtmlProgress();
		owner.markTrackInfoTested();

		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;

		owner.updateMediaInfo();
		owner.showingTrackInfo = true;

		owner.showDialog(2);	
	}

}
