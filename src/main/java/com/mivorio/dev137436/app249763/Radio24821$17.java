package com.mivorio.dev137436.app249763;

final class Radio24821$17
  implements Runnable
{
  final Radio24821 this$0;
  final AudioItem val$a;

  Radio24821$17(Radio24821 paramRadio24821, AudioItem paramAudioItem)
  {
    this$0 = paramRadio24821;
    val$a = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    this$0.cancelDialog();
    this$0.removeTrackInfoDialog();
    this$0.trackInfoTitle = val$a.title;
    // No track info is available here, so all tag fields are blank and only the title and
    // description come from the item.
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$a.description;
    this$0.setTrackInfoFields();
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
