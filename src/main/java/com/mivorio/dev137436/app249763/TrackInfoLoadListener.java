/*
 * Handles a finished track-info lookup by filling the Radio24807 track-info fields and showing
 * dialog 2, taking artist, album and year from the result and title and description from the item.
 */
package com.mivorio.dev137436.app249763;

final class TrackInfoLoadListener implements com.mivorio.dev137436.app249763.TrackInfoListener
{
  final Radio24807 radio;
  final AudioItem item;
  
  TrackInfoLoadListener(Radio24807 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    radio.removeDialog(3);
    Radio24807.cancelTrackInfoRequest(radio);
    radio.trackInfoTitle = item.title;
    // A null result leaves artist, album and year blank, giving the same text as
    // TrackInfoFallback; Shoutcast is blank in both cases.
    if (info != null)
    {
      radio.trackInfoArtist = info.artist;
      radio.trackInfoAlbum = info.album;
      radio.trackInfoYear = info.year;
    }
    else
    {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    
    Radio24807.buildTrackInfoText(radio);
    radio.showingTrackInfo = true;
    // Here the dialog is reset after the text is built, while TrackInfoFallback resets it before
    // setting the fields.
    Radio24807.resetTrackInfoDialog(radio);
    radio.showDialog(2);
  }
}
