package com.mivorio.dev137436.app249763;

final class Radio24821$16
  implements TrackInfoListener
{
  final Radio24821 this$0;
  final AudioItem val$a;

  Radio24821$16(Radio24821 paramRadio24821, AudioItem paramAudioItem)
  {
    this$0 = paramRadio24821;
    val$a = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this$0.removeDialog(3);
    this$0.cancelDialog();
    this$0.trackInfoTitle = val$a.title;
    // A null result leaves artist, album and year blank, and the comment is always cleared.
    if (paramTrackInfo != null)
    {
      this$0.trackInfoArtist = paramTrackInfo.artist;
      this$0.trackInfoAlbum = paramTrackInfo.album;
      this$0.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$a.description;
    this$0.setTrackInfoFields();
    this$0.showingTrackInfo = true;
    this$0.removeTrackInfoDialog();
    // Dialog 3 is removed first, and dialog 2 is shown last, after showingTrackInfo is set.
    this$0.showDialog(2);
  }
}
