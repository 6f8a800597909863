package com.mivorio.dev137436.app249763;

import android.content.Intent;

/**
 * Radio 69408. Its list comes through Radio69408_PlaylistManager: read back from the saved file,
 * or expanded from the resource arrays and saved. The tracks play through AudioService with the
 * shared controls, and a long press on a track shows its info through Radio69408DownloadListener to Radio69408ErrorRunnable.
 * RadioPage holds all of that, and TrackInfoRadioPage the track-info members its own files call;
 * the page gives its manager and its resources.
 */
public class Radio69408 extends TrackInfoRadioPage {

    public Radio69408() {
        super(Radio69408_PlaylistManager.class, "Radio69408_playlist.json",
          "Radio69408/radio_playlist_249763_137436_69408", R.string.Radio69408_activity_title,
          R.layout.audio_list_row_radio69408, R.array.Radio69408_track_files, R.array.Radio69408_track_titles,
          R.array.Radio69408_track_descriptions, R.array.Radio69408_track_types);
    }

    @Override
    String actionPrefix() {
        return Radio69408_PlaylistManager.getPrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Radio69408_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getLoadedPlaylist() {
        return Radio69408_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setLoadedPlaylist(Playlist playlist) {
        Radio69408_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isWritingPlaylist() {
        return Radio69408_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    StreamInfoTask.DownloadListener2 newStreamInfoListener(AudioItem item) {
        return new Radio69408DownloadListener(this, item);
    }

    @Override
    TrackInfoListener newTagsListener(AudioItem item) {
        return new Radio69408TrackInfoListener(this, item);
    }

    @Override
    Runnable newBasicTrackInfo(AudioItem item) {
        return new Radio69408ShowInfoRunnable(this, item);
    }

    @Override
    Runnable newNoTrackInfo() {
        return new Radio69408ErrorRunnable(this);
    }
}
