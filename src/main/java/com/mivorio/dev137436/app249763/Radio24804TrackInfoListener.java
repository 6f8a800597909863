/*
 * Fills Radio24804's track-info fields for one AudioItem when a tag lookup ends, then shows dialog
 * 2. Title and description come from the item. Artist, album and year come from the result, or are
 * empty when it is null. The shoutcast field is emptied on every call.
 */
package com.mivorio.dev137436.app249763;

final class Radio24804TrackInfoListener
  implements TrackInfoListener
{
  final Radio24804 owner;
  final AudioItem item;

  Radio24804TrackInfoListener(Radio24804 radio, AudioItem item)
  {
    this.owner = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    Radio24804.clearTrackInfo(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    // The owner's static helpers take the activity as their argument, and they run only after
    // every field above is assigned.
    Radio24804.refreshTrackInfoFields(this.owner);
    this.owner.showingTrackInfo = true;
    Radio24804.updateTrackInfoViews(this.owner);
    this.owner.showDialog(2);
  }
}
