package com.mivorio.dev137436.app249763;

final class Radio24804DownloadListener
  implements StreamInfoTask.DownloadListener2
{
  final Radio24804 owner;
  final AudioItem item;

  Radio24804DownloadListener(Radio24804 paramRadio24804, AudioItem paramAudioItem)
  {
    this.owner = paramRadio24804;
    this.item = paramAudioItem;
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 store the fetched text. Other codes leave lastFetchedHtml unchanged.
    if ((paramInt == -3) || (paramInt == -1))
      this.owner.lastHtml = paramString;
  }

  @Override
  public final void onTrackInfo(TrackInfo2 paramTrackInfo2)
  {
    this.owner.showTrackInfo(this.item, paramTrackInfo2);
  }
}
