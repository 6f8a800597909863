/*
 * Opens track info for an item without loaded tags: closes dialog 3, resets the owner's fields,
 * fills them from the item and opens dialog 2.
 */
package com.mivorio.dev137436.app249763;

final class Radio24795ShowInfoRunnable implements Runnable {
    final Radio24795 owner;
    final AudioItem item;

    Radio24795ShowInfoRunnable(Radio24795 radio, AudioItem item) {
        this.owner = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Radio24795.clearTrackInfo(this.owner);
        // Views are updated here before the new fields are set and before showingTrackInfo becomes
        // true.
        Radio24795.updateTrackInfoViews(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast are blanked because this path has no loaded info; only
        // title and description come from the item.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Radio24795.refreshTrackInfoFields(this.owner);
        // The flag turns true only after all fields are refreshed, just before dialog 2 opens.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
