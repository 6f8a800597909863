package com.mivorio.dev137436.app249763;

import android.content.Intent;

/**
 * Radio 92958. Its list comes through Radio92958_PlaylistManager: read back from the saved file,
 * or expanded from the resource arrays and saved. The tracks play through AudioService with the
 * shared controls, and a long press on a track shows its info through Radio92958DownloadListener to Radio92958ErrorRunnable.
 * RadioPage holds all of that, and TrackInfoRadioPage the track-info members its own files call;
 * the page gives its manager and its resources.
 */
public class Radio92958 extends TrackInfoRadioPage {

    public Radio92958() {
        super(Radio92958_PlaylistManager.class, "Radio92958_playlist.json",
          "Radio92958/radio_playlist_249763_137436_92958", R.string.Radio92958_activity_title,
          R.layout.audio_list_row_radio92958, R.array.Radio92958_track_files, R.array.Radio92958_track_titles,
          R.array.Radio92958_track_descriptions, R.array.Radio92958_track_types);
    }

    @Override
    String actionPrefix() {
        return Radio92958_PlaylistManager.getPackagePrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Radio92958_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getLoadedPlaylist() {
        return Radio92958_PlaylistManager.getSharedPlaylist();
    }

    @Override
    void setLoadedPlaylist(Playlist playlist) {
        Radio92958_PlaylistManager.setSharedPlaylist(playlist);
    }

    @Override
    boolean isWritingPlaylist() {
        return Radio92958_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    StreamInfoTask.DownloadListener2 newStreamInfoListener(AudioItem item) {
        return new Radio92958DownloadListener(this, item);
    }

    @Override
    TrackInfoListener newTagsListener(AudioItem item) {
        return new Radio92958TrackInfoListener(this, item);
    }

    @Override
    Runnable newBasicTrackInfo(AudioItem item) {
        return new Radio92958ShowInfoRunnable(this, item);
    }

    @Override
    Runnable newNoTrackInfo() {
        return new Radio92958ErrorRunnable(this);
    }
}
