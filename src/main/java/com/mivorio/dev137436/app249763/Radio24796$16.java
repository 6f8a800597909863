package com.mivorio.dev137436.app249763;

final class Radio24796$16 implements TrackInfoListener {
    final Radio24796 this$0;
    final AudioItem val$audioItem;

    Radio24796$16(Radio24796 radio, AudioItem item) {
        this.this$0 = radio;
        this.val$audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is dismissed before the fields are rebuilt, and dialog 2 is shown at the end.
        this.this$0.removeDialog(3);
        Radio24796.clearTrackInfo(this.this$0);
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        Radio24796.refreshTrackInfoFields(this.this$0);
        this.this$0.showingTrackInfo = true;
        // Views are updated only after every field and showingTrackInfo have been set.
        Radio24796.updateTrackInfoViews(this.this$0);
        this.this$0.showDialog(2);
    }
}
