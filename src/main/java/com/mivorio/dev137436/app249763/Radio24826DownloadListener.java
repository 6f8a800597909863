package com.mivorio.dev137436.app249763;

/**
 * Callback bound to one radio and the item the track info was requested for.
 */
final class Radio24826DownloadListener
  implements StreamInfoTask.DownloadListener2
{
  final Radio24826 radio;
  final AudioItem item;

  Radio24826DownloadListener(Radio24826 paramRadio24826, AudioItem paramAudioItem)
  {
    this.radio = paramRadio24826;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo2 paramTrackInfo2)
  {
    // Delegates to Radio24826.showTrackInfo with the item and the received info.
    Radio24826.showTrackInfo(this.radio, this.item, paramTrackInfo2);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // only result codes -3 and -1 keep the response text
    switch (paramInt)
    {
    case -2:
    default:
      return;
    case -3:
    // These cases fall out of the switch into the assignment below.
    case -1:
    }
    this.radio.lastHtml = paramString;
  }
}
