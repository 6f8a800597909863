package com.mivorio.dev137436.app249763;

final class Radio24821DownloadListener
  implements StreamInfoTask.DownloadListener2
{
  final Radio24821 owner;
  final AudioItem item;

  Radio24821DownloadListener(Radio24821 paramRadio24821, AudioItem paramAudioItem)
  {
    owner = paramRadio24821;
    item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo2 paramLoadResult)
  {
    owner.showTrackInfo(item, paramLoadResult);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only status codes -3 and -1 keep the string as lastHtml; all other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1))
    {
      owner.lastHtml = paramString;
      return;
    }
  }
}
