/*
 * Shows the track-info dialog using only the item's own title and description: it removes dialog
 * 3, cancels any pending info request, resets the dialog, blanks artist, album, year and
 * Shoutcast, builds the text and shows dialog 2.
 */
package com.mivorio.dev137436.app249763;

final class TrackInfoFallback implements Runnable
{
  final Radio24807 radio;
  final AudioItem item;
  
  TrackInfoFallback(Radio24807 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    radio.removeDialog(3);
    
    Radio24807.cancelTrackInfoRequest(radio);
    Radio24807.resetTrackInfoDialog(radio);
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    
    Radio24807.buildTrackInfoText(radio);
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
