/*
 * Fills Radio24806's track-info fields for one AudioItem from a tag lookup result, then shows
 * dialog 2.
 */
package com.mivorio.dev137436.app249763;

final class Radio24806TrackInfoListener implements TrackInfoListener {
final Radio24806 activity;
final AudioItem item;

Radio24806TrackInfoListener(Radio24806 radio, AudioItem item) {
this.activity = radio;
this.item = item;
}

@Override
public final void onTrackInfo(TrackInfo info) {
this.activity.removeDialog(3);
Radio24806.clearTrackInfo(this.activity);
this.activity.trackInfoTitle = this.item.title;
// If the result is null, artist, album and year are set to empty strings instead of being read
// from it.
if(info != null) {
this.activity.trackInfoArtist = info.artist;
this.activity.trackInfoAlbum = info.album;
this.activity.trackInfoYear = info.year;
} else {
this.activity.trackInfoArtist = "";
this.activity.trackInfoAlbum = "";
this.activity.trackInfoYear = "";
}

this.activity.trackInfoShoutcast = "";
this.activity.trackInfoDescription = this.item.description;
Radio24806.refreshTrackInfoFields(this.activity);
this.activity.showingTrackInfo = true;
Radio24806.updateTrackInfoViews(this.activity);
// On its first call showDialog(2) builds the dialog through onCreateDialog, and it reuses that
// dialog until removeDialog(2) is called.
this.activity.showDialog(2);
}
}
