package com.mivorio.dev137436.app249763;

final class Radio24795$17 implements Runnable {
    final Radio24795 this$0;
    final AudioItem val$audioItem;

    Radio24795$17(Radio24795 radio, AudioItem item) {
        this.this$0 = radio;
        this.val$audioItem = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Radio24795.clearTrackInfo(this.this$0);
        // Views are updated here before the new fields are set and before showingTrackInfo becomes
        // true.
        Radio24795.updateTrackInfoViews(this.this$0);
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        Radio24795.refreshTrackInfoFields(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
