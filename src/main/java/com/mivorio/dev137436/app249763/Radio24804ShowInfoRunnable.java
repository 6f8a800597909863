/*
 * Opens track info for an item without loaded tags: fields are reset, title and description come
 * from the item, then dialog 2 opens.
 */
package com.mivorio.dev137436.app249763;

final class Radio24804ShowInfoRunnable
  implements Runnable
{
  final Radio24804 owner;
  final AudioItem item;

  Radio24804ShowInfoRunnable(Radio24804 radio, AudioItem item)
  {
    this.owner = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Radio24804.clearTrackInfo(this.owner);
    // Views update here before the new values and showingTrackInfo are set, unlike
    // Radio24804TrackInfoListener.
    Radio24804.updateTrackInfoViews(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Radio24804.refreshTrackInfoFields(this.owner);
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
