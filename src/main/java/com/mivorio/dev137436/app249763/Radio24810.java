package com.mivorio.dev137436.app249763;

import android.content.Intent;

/**
 * Radio 24810. Its list comes through Radio24810_PlaylistManager: read back from the saved file,
 * or expanded from the resource arrays and saved. The tracks play through AudioService with the
 * shared controls, and a long press on a track shows its info through Radio24810DownloadListener to Radio24810ErrorRunnable.
 * RadioPage holds all of that, and TrackInfoRadioPage the track-info members its own files call;
 * the page gives its manager and its resources.
 */
public class Radio24810 extends TrackInfoRadioPage {

    public Radio24810() {
        super(Radio24810_PlaylistManager.class, "Radio24810_playlist.json",
          "Radio24810/radio_playlist_249763_137436_24810", R.string.Radio24810_activity_title,
          R.layout.audio_list_row_radio24810, R.array.Radio24810_track_files, R.array.Radio24810_track_titles,
          R.array.Radio24810_track_descriptions, R.array.Radio24810_track_types);
    }

    @Override
    String actionPrefix() {
        return Radio24810_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Radio24810_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getLoadedPlaylist() {
        return Radio24810_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setLoadedPlaylist(Playlist playlist) {
        Radio24810_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isWritingPlaylist() {
        return Radio24810_PlaylistManager.isSaving(this);
    }

    @Override
    StreamInfoTask.DownloadListener2 newStreamInfoListener(AudioItem item) {
        return new Radio24810DownloadListener(this, item);
    }

    @Override
    TrackInfoListener newTagsListener(AudioItem item) {
        return new Radio24810TrackInfoListener(this, item);
    }

    @Override
    Runnable newBasicTrackInfo(AudioItem item) {
        return new Radio24810ShowInfoRunnable(this, item);
    }

    @Override
    Runnable newNoTrackInfo() {
        return new Radio24810ErrorRunnable(this);
    }
}
