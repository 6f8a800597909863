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
    Radio24821.access$5200(this$0);
    Radio24821.access$5400(this$0);
    this$0.infoTitle = val$a.title;
    // No track info is available here, so all tag fields are blank and only the title and
    // description come from the item.
    this$0.infoArtist = "";
    this$0.infoAlbum = "";
    this$0.infoYear = "";
    this$0.infoComment = "";
    this$0.infoDescription = val$a.description;
    Radio24821.access$5000(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
