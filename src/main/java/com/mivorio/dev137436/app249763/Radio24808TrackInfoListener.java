/*
 * Receives the tag lookup result for one Radio24808 item and shows it in dialog 2. Title and
 * description always come from the item. Artist, album and genre come from trackInfo, or are blank
 * when it is null, and comment is always blank.
 */
package com.mivorio.dev137436.app249763;

final class Radio24808TrackInfoListener implements TrackInfoListener {
    final Radio24808 radio;
    final AudioItem item;
    
    Radio24808TrackInfoListener(final Radio24808 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        this.radio.trackTitle = this.item.title;
        // Both branches assign the same three fields, so a null result cannot leave another
        // track's artist, album or genre in place.
        if (trackInfo != null) {
            this.radio.trackArtist = trackInfo.artist;
            this.radio.trackAlbum = trackInfo.album;
            this.radio.trackGenre = trackInfo.genre;
        }
        else {
            this.radio.trackArtist = "";
            this.radio.trackAlbum = "";
            this.radio.trackGenre = "";
        }
        this.radio.trackComment = "";
        this.radio.trackDescription = this.item.description;
        this.radio.applyTrackInfoFields();
        // Set before updateTrackInfoDisplay so the refreshed display shows the loaded state.
        this.radio.trackInfoLoaded = true;
        this.radio.updateTrackInfoDisplay();
        this.radio.showDialog(2);
    }
}
