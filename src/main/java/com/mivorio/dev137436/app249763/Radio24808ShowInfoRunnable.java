/*
 * Shows dialog 2 for a Radio24808 item using only the item's own title and description. Artist,
 * album, genre and comment are set to empty strings.
 */
package com.mivorio.dev137436.app249763;

final class Radio24808ShowInfoRunnable implements Runnable {
    final Radio24808 radio;
    final AudioItem item;
    
    Radio24808ShowInfoRunnable(final Radio24808 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        // This runs before the fields are assigned and while trackInfoLoaded is still unset, which
        // is the reverse of the order used in Radio24808TrackInfoListener.
        this.radio.updateTrackInfoDisplay();
        this.radio.trackTitle = this.item.title;
        this.radio.trackArtist = "";
        this.radio.trackAlbum = "";
        this.radio.trackGenre = "";
        this.radio.trackComment = "";
        this.radio.trackDescription = this.item.description;
        this.radio.applyTrackInfoFields();
        this.radio.trackInfoLoaded = true;
        this.radio.showDialog(2);
    }
}
