package com.mivorio.dev137436.app249763;

final class Radio24804$15
  implements StreamInfoTask.DownloadListener2
{
  final Radio24804 this$0;
  final AudioItem val$item;

  Radio24804$15(Radio24804 paramRadio24804, AudioItem paramAudioItem)
  {
    this.this$0 = paramRadio24804;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 store the fetched text. Other codes leave lastFetchedHtml unchanged.
    if ((paramInt == -3) || (paramInt == -1))
      this.this$0.lastHtml = paramString;
  }

  @Override
  public final void onTrackInfo(TrackInfo2 paramTrackInfo2)
  {
    this.this$0.showTrackInfo(this.val$item, paramTrackInfo2);
  }
}
