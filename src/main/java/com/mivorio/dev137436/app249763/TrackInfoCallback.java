/*
 * Listener that, once track info arrives, closes dialog 3 and the download animation, copies the
 * item's title and description plus the info's artist, album and year into the radio's track
 * fields, and opens dialog 2.
 */
package com.mivorio.dev137436.app249763;

final class TrackInfoCallback implements TrackInfoListener
{
	final AudioItem item;
	final Radio24811 radio;

	TrackInfoCallback(Radio24811 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		radio.removeDialog(3);
		radio.stopDownloadAnimation();
		radio.trackTitle = item.title;
		// A null info blanks these fields, so values from an earlier track are not shown.
		if (info != null)
		{
			radio.trackArtist = info.artist;
			radio.trackAlbum = info.album;
			radio.trackYear = info.year;
		}
		else
		{
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.setDialogLayoutParams();
		radio.showingTrackInfo = true;
		radio.dismissAlertDialog();
		radio.showDialog(2);
	}
}
