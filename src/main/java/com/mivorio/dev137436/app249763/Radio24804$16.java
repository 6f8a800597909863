package com.mivorio.dev137436.app249763;

final class Radio24804$16
  implements TrackInfoListener
{
  final Radio24804 this$0;
  final AudioItem val$item;

  Radio24804$16(Radio24804 paramRadio24804, AudioItem paramAudioItem)
  {
    this.this$0 = paramRadio24804;
    this.val$item = paramAudioItem;
  }

  /**
   * A null result still opens the dialog, with artist, album and year blank. Title and description
   * always come from the item, and the shoutcast field is always cleared.
   */
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.this$0.removeDialog(3);
    Radio24804.clearTrackInfo(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    if (paramTrackInfo != null)
    {
      this.this$0.trackInfoArtist = paramTrackInfo.artist;
      this.this$0.trackInfoAlbum = paramTrackInfo.album;
      this.this$0.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Radio24804.refreshTrackInfoFields(this.this$0);
    this.this$0.showingTrackInfo = true;
    Radio24804.updateTrackInfoViews(this.this$0);
    this.this$0.showDialog(2);
  }
}
