/*
 * Shows the track-info dialog for one AudioItem on a Radio24825 page using only the item's title
 * and description; artist, album, year and shoutcast are empty.
 */
package com.mivorio.dev137436.app249763;

final class Radio24825ShowInfoRunnable implements Runnable {
    final Radio24825 owner;
    final AudioItem item;

    Radio24825ShowInfoRunnable(Radio24825 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // clearTrackInfo and updateTrackInfoViews run before the texts are set and
        // refreshTrackInfoFields after them; dialog 2 is shown last.
        Radio24825.clearTrackInfo(owner);
        Radio24825.updateTrackInfoViews(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio24825.refreshTrackInfoFields(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
