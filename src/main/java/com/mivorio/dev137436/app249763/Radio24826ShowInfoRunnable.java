/*
 * Shows the track-info dialog for one AudioItem on a Radio24826 page using only the item's title
 * and description; artist, album, year and shoutcast are empty.
 */
package com.mivorio.dev137436.app249763;

final class Radio24826ShowInfoRunnable
  implements Runnable
{
  final Radio24826 radio;
  final AudioItem item;

  Radio24826ShowInfoRunnable(Radio24826 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    // clearTrackInfo and updateTrackInfoViews run before the new texts are set and
    // refreshTrackInfoFields after them, with dialog 2 shown last.
    Radio24826.clearTrackInfo(this.radio);
    Radio24826.updateTrackInfoViews(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio24826.refreshTrackInfoFields(this.radio);
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
