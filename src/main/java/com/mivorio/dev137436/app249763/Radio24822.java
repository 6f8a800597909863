package com.mivorio.dev137436.app249763;

import android.content.Intent;

/**
 * Radio 24822. Its list comes through Radio24822_PlaylistManager: read back from the saved file,
 * or expanded from the resource arrays and saved. The tracks play through AudioService with the
 * shared controls, and a long press on a track shows its info through Radio24822DownloadListener to Radio24822ErrorRunnable.
 * RadioPage holds all of that, and TrackInfoRadioPage the track-info texts; the page gives its
 * manager, its resources and the track-info members under the names its own files call.
 */
public class Radio24822 extends TrackInfoRadioPage {

    // A stream whose server sent no status page (Radio24822DownloadListener); it is not asked again.
    volatile String lastHtml;

    public Radio24822() {
        super(Radio24822_PlaylistManager.class, "Radio24822_playlist.json",
          "Radio24822/radio_playlist_249763_137436_24822", R.string.Radio24822_activity_title,
          R.layout.audio_list_row_radio24822, R.array.Radio24822_track_files, R.array.Radio24822_track_titles,
          R.array.Radio24822_track_descriptions, R.array.Radio24822_track_types);
    }

    @Override
    String actionPrefix() {
        return Radio24822_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Radio24822_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getLoadedPlaylist() {
        return Radio24822_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setLoadedPlaylist(Playlist playlist) {
        Radio24822_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isWritingPlaylist() {
        return Radio24822_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    StreamInfoTask.DownloadListener2 newStreamInfoListener(AudioItem item) {
        return new Radio24822DownloadListener(this, item);
    }

    @Override
    TrackInfoListener newTagsListener(AudioItem item) {
        return new Radio24822TrackInfoListener(this, item);
    }

    @Override
    Runnable newBasicTrackInfo(AudioItem item) {
        return new Radio24822ShowInfoRunnable(this, item);
    }

    @Override
    Runnable newNoTrackInfo() {
        return new Radio24822ErrorRunnable(this);
    }

    @Override
    String lastStreamWithoutStatus() {
        return lastHtml;
    }

    // Radio24822DownloadListener to Radio24822ShowInfoRunnable reach the track-info members under these names.

    void onStreamInfoDownloaded(AudioItem item, TrackInfo2 info) {
        showTrackInfo(item, info);
    }

    void finishTrackInfoRequest() {
        clearTrackInfo();
    }

    /**
     * Tags a file lacks come back as null; they are kept as empty texts, whose sections the
     * dialog hides.
     */
    void updateTrackInfoFields() {
        refreshTrackInfoFields(this);
    }

    void updateTrackInfoState() {
        updateTrackInfoViews();
    }
}
