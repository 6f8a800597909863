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
    Radio24821.access$5200(this$0);
    this$0.infoTitle = val$a.title;
    // A null result leaves artist, album and year blank, and the comment is always cleared.
    if (paramTrackInfo != null)
    {
      this$0.infoArtist = paramTrackInfo.artist;
      this$0.infoAlbum = paramTrackInfo.album;
      this$0.infoYear = paramTrackInfo.year;
    }
    else
    {
      this$0.infoArtist = "";
      this$0.infoAlbum = "";
      this$0.infoYear = "";
    }
    this$0.infoComment = "";
    this$0.infoDescription = val$a.description;
    Radio24821.access$5000(this$0);
    this$0.showingTrackInfo = true;
    Radio24821.access$5400(this$0);
    // Dialog 3 is removed first, and dialog 2 is shown last, after showingTrackInfo is set.
    this$0.showDialog(2);
  }
}
