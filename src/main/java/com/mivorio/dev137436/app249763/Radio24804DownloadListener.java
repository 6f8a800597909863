/*
 * Forwards a stream-info result to the owner's showTrackInfo with the item given at construction;
 * on some errors it keeps the URL in lastHtml.
 */
package com.mivorio.dev137436.app249763;

final class Radio24804DownloadListener
  implements StreamInfoTask.DownloadListener2
{
  final Radio24804 owner;
  final AudioItem item;

  Radio24804DownloadListener(Radio24804 radio, AudioItem item)
  {
    this.owner = radio;
    this.item = item;
  }

  @Override
  public final void onError(String url, int code)
  {
    // Only codes -3 and -1 store the URL. Other codes leave lastHtml unchanged.
    if ((code == -3) || (code == -1))
      this.owner.lastHtml = url;
  }

  @Override
  public final void onTrackInfo(TrackInfo2 trackInfo)
  {
    this.owner.showTrackInfo(this.item, trackInfo);
  }
}
