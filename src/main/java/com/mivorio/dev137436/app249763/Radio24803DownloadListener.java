/*
 * Forwards fetched track info with its item to the owner's showTrackInfo; on failure it keeps the
 * first error argument in the owner's lastFetchedHtml, but only for the codes -3 and -1.
 */
package com.mivorio.dev137436.app249763;

final class Radio24803DownloadListener implements StreamInfoTask.DownloadListener2
{
    private final Radio24803 owner;
    private final AudioItem item;


    Radio24803DownloadListener(Radio24803 radio, AudioItem item)
    {
        owner = radio;
        this.item = item;
    }


    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo)
    {
        owner.showTrackInfo(item, trackInfo);
    }


    @Override
    public final void onError(String pageUrl, int responseCode)
    {
        // Only the failure codes -3 and -1 are remembered.
        if(responseCode != -3 && responseCode != -1)
        {
            return;
        }
        // A later matching error overwrites the value kept here.
        owner.lastFetchedHtml = pageUrl;
    }
    
}
