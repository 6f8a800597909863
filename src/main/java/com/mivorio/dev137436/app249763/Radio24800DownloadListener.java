package com.mivorio.dev137436.app249763;

final class Radio24800DownloadListener implements StreamInfoTask.DownloadListener2 {
    final Radio24800 owner;
    final AudioItem     item;
    
    Radio24800DownloadListener(Radio24800 radio24800, final AudioItem item)
    {
      owner = radio24800;
      this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo2 trackInfo2)
    {
      owner.showTrackInfo(item, trackInfo2);
    }
    
    @Override
    public final void onError(final String s, final int n)
    {
      // Only codes -3 and -1 keep the message in lastBadHtml. Other errors are ignored.
      if (n == -3 || n == -1) owner.lastBadHtml = s;
    }
  }
