/*
 * Shows the track-info dialog of a Radio24823 page when a tag read for one AudioItem ends, taking
 * the title and description from the item and artist, album and year from the tags.
 */
package com.mivorio.dev137436.app249763;

final class Radio24823TrackInfoListener implements TrackInfoListener {
	final Radio24823 outer;
	
	Radio24823TrackInfoListener(Radio24823 radio, AudioItem item) {
		outer = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		
		outer.resetTrackInfoState();

		outer.trackInfoTitle = item.title;
		// A null result gives empty artist, album and year; non-null tags are copied as given,
		// nulls included.
		if(trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		// Here prepareTrackInfoDialog runs after the views are updated and showingTrackInfo is
		// set, whereas the runnable path calls it before the texts are set.
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
	
	final AudioItem item;
}
