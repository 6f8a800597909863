package com.mivorio.dev137436.app249763;

final class Radio24804TrackInfoListener
  implements TrackInfoListener
{
  final Radio24804 owner;
  final AudioItem item;

  Radio24804TrackInfoListener(Radio24804 paramRadio24804, AudioItem paramAudioItem)
  {
    this.owner = paramRadio24804;
    this.item = paramAudioItem;
  }

  /**
   * A null result still opens the dialog, with artist, album and year blank. Title and description
   * always come from the item, and the shoutcast field is always cleared.
   */
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.owner.removeDialog(3);
    Radio24804.clearTrackInfo(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    if (paramTrackInfo != null)
    {
      this.owner.trackInfoArtist = paramTrackInfo.artist;
      this.owner.trackInfoAlbum = paramTrackInfo.album;
      this.owner.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Radio24804.refreshTrackInfoFields(this.owner);
    this.owner.showingTrackInfo = true;
    Radio24804.updateTrackInfoViews(this.owner);
    this.owner.showDialog(2);
  }
}
