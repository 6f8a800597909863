package com.mivorio.dev137436.app249763;

final class Radio24821$15
  implements StreamInfoTask.DownloadListener2
{
  final Radio24821 this$0;
  final AudioItem val$a;

  Radio24821$15(Radio24821 paramRadio24821, AudioItem paramAudioItem)
  {
    this$0 = paramRadio24821;
    val$a = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo2 paramLoadResult)
  {
    this$0.showTrackInfo(val$a, paramLoadResult);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only status codes -3 and -1 keep the string as lastHtml; all other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1))
    {
      this$0.lastHtml = paramString;
      return;
    }
  }
}
