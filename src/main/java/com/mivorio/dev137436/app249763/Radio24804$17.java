package com.mivorio.dev137436.app249763;

final class Radio24804$17
  implements Runnable
{
  final Radio24804 this$0;
  final AudioItem val$item;

  Radio24804$17(Radio24804 paramRadio24804, AudioItem paramAudioItem)
  {
    this.this$0 = paramRadio24804;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Radio24804.clearTrackInfo(this.this$0);
    Radio24804.updateTrackInfoViews(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Radio24804.refreshTrackInfoFields(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
