/*
 * Fills the owner's track-info fields for one item and shows them: it removes dialog 3, clears the
 * old values, takes title and description from the item and artist, album and year from trackInfo.
 */
package com.mivorio.dev137436.app249763;

final class Radio24796TrackInfoListener implements TrackInfoListener {
    final Radio24796 owner;
    final AudioItem item;

    Radio24796TrackInfoListener(Radio24796 radio, AudioItem item) {
        this.owner = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Radio24796.clearTrackInfo(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // A null trackInfo leaves artist, album and year empty, while title and description still
        // come from the item.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Radio24796.refreshTrackInfoFields(this.owner);
        this.owner.showingTrackInfo = true;
        Radio24796.updateTrackInfoViews(this.owner);
        // Fields and views are updated before the dialog opens, so it shows the new values.
        this.owner.showDialog(2);
    }
}
