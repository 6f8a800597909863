/*
 * Relays a stream-info download to the Radio24807 screen: track info goes to showTrackInfo for the
 * stored item, the raw response for error codes -3 and -1 is kept in lastFailedHtml, and other
 * codes are ignored.
 */
package com.mivorio.dev137436.app249763;

final class TrackDownloadListener implements com.mivorio.dev137436.app249763.StreamInfoTask.DownloadListener2
{
  final Radio24807 radio;
  final AudioItem item;
  
  TrackDownloadListener(Radio24807 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo2 info)
  {
    radio.showTrackInfo(item, info);
  }
  
  @Override
  public final void onError(String response, int errorCode)
  {
    switch (errorCode)
    {
    case -3: 
    case -1: 
      radio.lastFailedHtml = response;
      break;
    }
  }
}
