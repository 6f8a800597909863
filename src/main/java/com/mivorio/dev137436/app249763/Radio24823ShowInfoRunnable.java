/*
 * Shows the track-info dialog for one AudioItem on a Radio24823 page with its title and
 * description only.
 */
package com.mivorio.dev137436.app249763;

final class Radio24823ShowInfoRunnable implements Runnable {
	final Radio24823 outer;
	
	Radio24823ShowInfoRunnable(Radio24823 radio, AudioItem item) {
		outer = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		
		// resetTrackInfoState and prepareTrackInfoDialog both run before the texts are set;
		// updateTrackInfoViews runs after them, and dialog 2 is shown last.
		outer.resetTrackInfoState();
		outer.prepareTrackInfoDialog();

		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		
		outer.showDialog(2);
	}
	
	final AudioItem item;
}
