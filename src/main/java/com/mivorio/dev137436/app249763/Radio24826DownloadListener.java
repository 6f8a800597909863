package com.mivorio.dev137436.app249763;

/**
 * Callback bound to one radio and the item the track info was requested for.
 */
final class Radio24826DownloadListener
  implements StreamInfoTask.DownloadListener2
{
  final Radio24826 radio;
  final AudioItem item;

  Radio24826DownloadListener(Radio24826 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo2 info)
  {
    // Delegates to Radio24826.showTrackInfo with the item and the received info.
    Radio24826.showTrackInfo(this.radio, this.item, info);
  }

  @Override
  public final void onError(String url, int code)
  {
    // only result codes -3 and -1 keep the response text
    switch (code)
    {
    case -2:
    default:
      return;
    case -3:
    // These cases fall out of the switch into the assignment below.
    case -1:
    }
    this.radio.lastHtml = url;
  }
}
