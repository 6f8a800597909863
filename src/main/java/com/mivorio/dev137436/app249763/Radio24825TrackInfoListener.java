/*
 * Fills a Radio24825 page's track texts when a tag read for one AudioItem ends and shows dialog 2,
 * calling the page's static helpers with the page as their argument.
 */
package com.mivorio.dev137436.app249763;

final class Radio24825TrackInfoListener implements TrackInfoListener {
    final Radio24825 owner;
    final AudioItem item;

    Radio24825TrackInfoListener(Radio24825 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Radio24825.clearTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        // A null result gives empty artist, album and year; otherwise the tags are copied as
        // given, nulls included.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio24825.refreshTrackInfoFields(owner);
        owner.showingTrackInfo = true;
        // Runs after the texts are set and showingTrackInfo is true, and just before dialog 2 is
        // shown.
        Radio24825.updateTrackInfoViews(owner);
        owner.showDialog(2);
    }
}
