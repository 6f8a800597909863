/*
 * Fills a Radio24826 page's track texts when a tag read for one AudioItem ends and shows dialog 2,
 * calling the page's static helpers with the page as their argument.
 */
package com.mivorio.dev137436.app249763;

final class Radio24826TrackInfoListener
  implements TrackInfoListener
{
  final Radio24826 radio;
  final AudioItem item;

  Radio24826TrackInfoListener(Radio24826 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.radio.removeDialog(3);
    Radio24826.clearTrackInfo(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    // A null result gives empty artist, album and year; otherwise the tags are copied as given,
    // nulls included.
    if (trackInfo != null)
    {
      this.radio.trackInfoArtist = trackInfo.artist;
      this.radio.trackInfoAlbum = trackInfo.album;
      this.radio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio24826.refreshTrackInfoFields(this.radio);
    this.radio.showingTrackInfo = true;
    // Runs after the texts are set and showingTrackInfo is true, and just before dialog 2 is
    // shown.
    Radio24826.updateTrackInfoViews(this.radio);
    this.radio.showDialog(2);
  }
}
