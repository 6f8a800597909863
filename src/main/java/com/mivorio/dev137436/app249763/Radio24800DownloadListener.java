/*
 * Callback tied to one Radio24800 page and one item: a stream-info result goes to showTrackInfo
 * with that item, and some failures record a string on the page.
 */
package com.mivorio.dev137436.app249763;

final class Radio24800DownloadListener implements StreamInfoTask.DownloadListener2 {
    final Radio24800 owner;
    final AudioItem     item;
    
    Radio24800DownloadListener(Radio24800 radio, final AudioItem item)
    {
      owner = radio;
      this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo2 trackInfo)
    {
      // The item captured at construction is passed alongside the result, so the dialog is built
      // for that item.
      owner.showTrackInfo(item, trackInfo);
    }
    
    @Override
    public final void onError(final String url, final int code)
    {
      // Only codes -3 and -1 keep the message in lastBadHtml. Other errors are ignored.
      if (code == -3 || code == -1) owner.lastBadHtml = url;
    }
  }
