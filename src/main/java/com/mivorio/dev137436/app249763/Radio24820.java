package com.mivorio.dev137436.app249763;

import android.content.Intent;
import android.widget.Toast;

/**
 * Radio 24820. Its list comes through Radio24820_PlaylistManager: read back from the saved file,
 * or expanded from the resource arrays and saved. The tracks play through AudioService with the
 * shared controls, and a long press on a track shows its info through TrackInfoDownloadListener,
 * TrackInfoReceiver and BasicTrackInfoRunnable.
 * RadioPage holds all of that; the page gives its manager, its resources and the track-info
 * members its own files call.
 */
public class Radio24820 extends RadioPage {

    // The track-info dialog's texts, set by processAndTestTrackInfo, TrackInfoReceiver and
    // BasicTrackInfoRunnable.
    String trackTitle, trackArtist, trackAlbum, trackYear, trackShoutcast, trackDescription;
    boolean showingTrackInfo;
    // A stream whose server sent no status page (TrackInfoDownloadListener); it is not asked again.
    volatile String lastBadHtmlUrl;

    public Radio24820() {
        super(Radio24820_PlaylistManager.class, "Radio24820_playlist.json",
          "Radio24820/radio_playlist_249763_137436_24820", R.string.Radio24820_activity_title,
          R.layout.audio_list_row_radio24820, R.array.Radio24820_track_files, R.array.Radio24820_track_titles,
          R.array.Radio24820_track_descriptions, R.array.Radio24820_track_types);
    }

    @Override
    String actionPrefix() {
        return Radio24820_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Radio24820_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getLoadedPlaylist() {
        return Radio24820_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setLoadedPlaylist(Playlist playlist) {
        Radio24820_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isWritingPlaylist() {
        return Radio24820_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    StreamInfoTask.DownloadListener2 newStreamInfoListener(AudioItem item) {
        return new TrackInfoDownloadListener(this, item);
    }

    @Override
    TrackInfoListener newTagsListener(AudioItem item) {
        return new TrackInfoReceiver(this, item);
    }

    @Override
    Runnable newBasicTrackInfo(AudioItem item) {
        return new BasicTrackInfoRunnable(this, item);
    }

    @Override
    Runnable newNoTrackInfo() {
        return new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
                Toast.makeText(Radio24820.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
            }
        };
    }

    @Override
    String lastStreamWithoutStatus() {
        return lastBadHtmlUrl;
    }

    @Override
    void setStreamTrackInfo(String title, String status, String description) {
        trackTitle = title;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackShoutcast = status;
        trackDescription = description;
        showingTrackInfo = true;
    }

    /**
     * Fills the track-info dialog from the fields.
     */
    @Override
    void updateTrackInfoViews() {
        fillTrackInfoViews(trackTitle, trackArtist, trackAlbum, trackYear, trackShoutcast, trackDescription);
    }

    // TrackInfoDownloadListener, TrackInfoReceiver and BasicTrackInfoRunnable reach the track-info
    // members under these names.

    void processAndTestTrackInfo(AudioItem item, TrackInfo2 info) {
        showTrackInfo(item, info);
    }

    /**
     * The fetch behind the progress dialog is over.
     */
    void dismissTestHtmlProgress() {
        currentTask = null;
    }

    /**
     * The item's info has been fetched, so a progress dialog shown again has nothing left to
     * fetch.
     */
    void markTrackInfoTested() {
        pendingItem = null;
    }

    void updateMediaInfo() {
        updateTrackInfoViews();
    }
}
