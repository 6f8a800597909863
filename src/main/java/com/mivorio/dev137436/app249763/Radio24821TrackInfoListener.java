package com.mivorio.dev137436.app249763;

final class Radio24821TrackInfoListener
  implements TrackInfoListener
{
  final Radio24821 owner;
  final AudioItem item;

  Radio24821TrackInfoListener(Radio24821 paramRadio24821, AudioItem paramAudioItem)
  {
    owner = paramRadio24821;
    item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    owner.removeDialog(3);
    owner.cancelDialog();
    owner.trackInfoTitle = item.title;
    // A null result leaves artist, album and year blank, and the comment is always cleared.
    if (paramTrackInfo != null)
    {
      owner.trackInfoArtist = paramTrackInfo.artist;
      owner.trackInfoAlbum = paramTrackInfo.album;
      owner.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.setTrackInfoFields();
    owner.showingTrackInfo = true;
    owner.removeTrackInfoDialog();
    // Dialog 3 is removed first, and dialog 2 is shown last, after showingTrackInfo is set.
    owner.showDialog(2);
  }
}
