/*
 * Rebuilds the owner's track-info fields from the item and an optional loaded TrackInfo, then
 * binds and opens dialog 2 after closing dialog 3.
 */
package com.mivorio.dev137436.app249763;

final class Radio24800TrackInfoListener implements TrackInfoListener {
    final Radio24800 owner;
    final AudioItem     item;

    Radio24800TrackInfoListener(Radio24800 radio, final AudioItem item)
    {
      owner = radio;
      this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
      // Old fields are cleared before filling, so nothing from a previous item remains.
      owner.removeDialog(3);
      Radio24800.clearTrackInfo(owner);
      owner.trackInfoTitle = item.title;
      // Only a non-null result supplies artist, album and year; a null result still opens the
      // dialog with those blank.
      if (trackInfo != null) {
        owner.trackInfoArtist = trackInfo.artist;
        owner.trackInfoAlbum = trackInfo.album;
        owner.trackInfoYear = trackInfo.year;
      }
      else {
        owner.trackInfoYear = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoArtist = "";
      }
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      Radio24800.refreshTrackInfoFields(owner);
      owner.showingTrackInfo = true;
      // Binding comes after every field and showingTrackInfo are set, the reverse of
      // Radio24800ShowInfoRunnable, which binds before filling the fields.
      Radio24800.bindTrackInfoDialog(owner);
      owner.showDialog(2);
    }
  }
