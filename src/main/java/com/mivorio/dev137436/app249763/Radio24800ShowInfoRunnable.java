/*
 * Shows track info for one item with only its title and description: removes dialog 3, clears and
 * rebinds the owner's track-info fields, blanks artist, album, year and shoutcast, refreshes them,
 * then shows dialog 2.
 */
package com.mivorio.dev137436.app249763;

final class Radio24800ShowInfoRunnable implements Runnable {
  final Radio24800 owner;
  final AudioItem     item;
  
  Radio24800ShowInfoRunnable(Radio24800 radio, final AudioItem item)
  {
    owner = radio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Radio24800.clearTrackInfo(owner);
    // Binding comes after the clear and before the new values are set, so the refresh below writes
    // into the bound fields.
    Radio24800.bindTrackInfoDialog(owner);
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Radio24800.refreshTrackInfoFields(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
