/*
 * Opens track info for an item without loaded tags: fields are reset, title and description come
 * from the item, then dialog 2 opens.
 */
package com.mivorio.dev137436.app249763;

final class Radio24806ShowInfoRunnable implements Runnable {
final Radio24806 activity;
final AudioItem item;

Radio24806ShowInfoRunnable(Radio24806 radio, AudioItem item) {
this.activity = radio;
this.item = item;
}

@Override
public final void run() {
this.activity.removeDialog(3);
Radio24806.clearTrackInfo(this.activity);
// Views update here before the new values and showingTrackInfo are set, unlike
// Radio24806TrackInfoListener, which updates after.
Radio24806.updateTrackInfoViews(this.activity);
this.activity.trackInfoTitle = this.item.title;
// Blanked so that values from an earlier track do not show.
this.activity.trackInfoArtist = "";
this.activity.trackInfoAlbum = "";
this.activity.trackInfoYear = "";
this.activity.trackInfoShoutcast = "";
this.activity.trackInfoDescription = this.item.description;
Radio24806.refreshTrackInfoFields(this.activity);
this.activity.showingTrackInfo = true;
this.activity.showDialog(2);
}
}
