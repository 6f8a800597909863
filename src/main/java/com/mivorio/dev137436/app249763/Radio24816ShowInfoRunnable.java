/*
 * Shows Radio24816's track-info dialog 2 for an AudioItem without tag data. Title and description
 * come from the item, and the other fields are emptied.
 */
package com.mivorio.dev137436.app249763;

final class Radio24816ShowInfoRunnable implements Runnable {
	
	final Radio24816 owner;            //ref. to the original object
	final AudioItem item;

	Radio24816ShowInfoRunnable(Radio24816 owner, AudioItem item) {
		
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		
		owner.removeDialog(3);
		// cancelTrackInfoRequest and prepareTrackInfoDialog run before the fields are assigned.
		// The tag listener prepares the dialog only after.
		owner.cancelTrackInfoRequest();
		owner.prepareTrackInfoDialog();
		
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.applyTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
