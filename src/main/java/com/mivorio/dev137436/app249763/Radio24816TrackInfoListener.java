/*
 * Fills Radio24816's track-info fields for one AudioItem from a tag lookup result, then shows
 * dialog 2.
 */
package com.mivorio.dev137436.app249763;

final class Radio24816TrackInfoListener implements TrackInfoListener {
	
	final Radio24816 owner;            //ref. to the original object
	final AudioItem item;

	Radio24816TrackInfoListener(Radio24816 owner, AudioItem item) {

		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		
		owner.removeDialog(3);
		owner.cancelTrackInfoRequest();
		
		owner.trackInfoTitle = item.title;
		
		// If the result is null, artist, album and year become empty strings.
		if (info != null) {
			
		    owner.trackInfoArtist = info.artist;
		    owner.trackInfoAlbum = info.album;
		    owner.trackInfoYear = info.year;
		} else {
			
		    owner.trackInfoArtist = "";
		    owner.trackInfoAlbum = "";
		    owner.trackInfoYear = "";
		}
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// applyTrackInfo runs after every field is assigned. prepareTrackInfoDialog follows once
		// showingTrackInfo is set.
		owner.applyTrackInfo();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
