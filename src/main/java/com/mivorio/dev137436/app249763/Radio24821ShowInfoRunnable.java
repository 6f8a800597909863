/*
 * Shows the track-info dialog for one AudioItem on a Radio24821 page using only the item's title
 * and description.
 */
package com.mivorio.dev137436.app249763;

final class Radio24821ShowInfoRunnable
  implements Runnable
{
  final Radio24821 owner;
  final AudioItem item;

  Radio24821ShowInfoRunnable(Radio24821 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Removes dialog 3 and resets the page's dialog state before the six texts are set, and shows
    // dialog 2 last, after showingTrackInfo is set.
    owner.removeDialog(3);
    owner.cancelDialog();
    owner.removeTrackInfoDialog();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.setTrackInfoFields();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
