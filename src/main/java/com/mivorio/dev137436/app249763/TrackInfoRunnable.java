/*
 * Runnable that shows dialog 2 for an item without fetched info: it closes dialog 3, the animation
 * and any alert, then fills only title and description and blanks the other track fields.
 */
package com.mivorio.dev137436.app249763;

final class TrackInfoRunnable implements Runnable
{
	final AudioItem item;
	final Radio24811 radio;

	TrackInfoRunnable(Radio24811 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.stopDownloadAnimation();
		radio.dismissAlertDialog();
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.setDialogLayoutParams();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
