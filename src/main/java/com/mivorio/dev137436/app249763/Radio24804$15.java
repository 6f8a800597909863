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
  public final void onFailure(String paramString, int paramInt)
  {
    // Only codes -3 and -1 store the fetched text. Other codes leave lastFetchedHtml unchanged.
    if ((paramInt == -3) || (paramInt == -1))
      this.this$0.lastFetchedHtml = paramString;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo2 paramTrackInfo2)
  {
    Radio24804.access$3100(this.this$0, this.val$item, paramTrackInfo2);
  }
}
