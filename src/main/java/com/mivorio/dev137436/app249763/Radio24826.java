package com.mivorio.dev137436.app249763;

import android.content.Intent;

/**
 * Radio 24826. Its list comes through Radio24826_PlaylistManager: read back from the saved file,
 * or expanded from the resource arrays and saved. The tracks play through AudioService with the
 * shared controls, and a long press on a track shows its info through Radio24826DownloadListener to Radio24826ErrorRunnable.
 * RadioPage holds all of that, and TrackInfoRadioPage the track-info members its own files call;
 * the page gives its manager and its resources.
 */
public class Radio24826 extends TrackInfoRadioPage {

    // A stream whose server sent no status page (Radio24826DownloadListener); it is not asked again.
    volatile String lastHtml;

    public Radio24826() {
        super(Radio24826_PlaylistManager.class, "Radio24826_playlist.json",
          "Radio24826/radio_playlist_249763_137436_24826", R.string.Radio24826_activity_title,
          R.layout.audio_list_row_radio24826, R.array.Radio24826_track_files, R.array.Radio24826_track_titles,
          R.array.Radio24826_track_descriptions, R.array.Radio24826_track_types);
    }

    @Override
    String actionPrefix() {
        return Radio24826_PlaylistManager.getPrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Radio24826_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getLoadedPlaylist() {
        return Radio24826_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setLoadedPlaylist(Playlist playlist) {
        Radio24826_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isWritingPlaylist() {
        return Radio24826_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    StreamInfoTask.DownloadListener2 newStreamInfoListener(AudioItem item) {
        return new Radio24826DownloadListener(this, item);
    }

    @Override
    TrackInfoListener newTagsListener(AudioItem item) {
        return new Radio24826TrackInfoListener(this, item);
    }

    @Override
    Runnable newBasicTrackInfo(AudioItem item) {
        return new Radio24826ShowInfoRunnable(this, item);
    }

    @Override
    Runnable newNoTrackInfo() {
        return new Radio24826ErrorRunnable(this);
    }

    @Override
    String lastStreamWithoutStatus() {
        return lastHtml;
    }
}
