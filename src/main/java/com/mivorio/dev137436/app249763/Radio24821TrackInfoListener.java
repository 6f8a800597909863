/*
 * Shows the track-info dialog of a Radio24821 page once a tag read for one AudioItem ends, filling
 * the title and description from the item and artist, album and year from the tags.
 */
package com.mivorio.dev137436.app249763;

final class Radio24821TrackInfoListener
  implements TrackInfoListener
{
  final Radio24821 owner;
  final AudioItem item;

  Radio24821TrackInfoListener(Radio24821 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    owner.removeDialog(3);
    owner.cancelDialog();
    owner.trackInfoTitle = item.title;
    // A null result still leads to the dialog, with artist, album and year set empty; otherwise
    // each tag is copied as given, null included.
    if (trackInfo != null)
    {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.setTrackInfoFields();
    owner.showingTrackInfo = true;
    // Runs after every text is set and showingTrackInfo is true, and just before dialog 2 is
    // shown.
    owner.removeTrackInfoDialog();
    owner.showDialog(2);
  }
}
