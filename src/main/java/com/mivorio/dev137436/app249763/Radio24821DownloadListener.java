/*
 * Receives the results of a stream-info fetch for one AudioItem on a Radio24821 page: info goes to
 * the page's showTrackInfo, and an error's text is kept in lastHtml.
 */
package com.mivorio.dev137436.app249763;

final class Radio24821DownloadListener
  implements StreamInfoTask.DownloadListener2
{
  final Radio24821 owner;
  final AudioItem item;

  Radio24821DownloadListener(Radio24821 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo2 info)
  {
    owner.showTrackInfo(item, info);
  }

  @Override
  public final void onError(String url, int code)
  {
    // Only codes -3 and -1 store the text; any other code, -2 for example, leaves lastHtml
    // unchanged.
    if ((code == -3) || (code == -1))
    {
      owner.lastHtml = url;
      return;
    }
  }
}
