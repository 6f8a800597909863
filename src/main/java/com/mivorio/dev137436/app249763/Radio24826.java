package com.mivorio.dev137436.app249763;

import android.content.Intent;

/**
 * Radio 24826. Its list comes through Radio24826_PlaylistManager: read back from the saved file,
 * or expanded from the resource arrays and saved. The tracks play through AudioService with the
 * shared controls, and a long press on a track shows its info through Radio24826$15 to $18.
 * RadioPage holds all of that; the page gives its manager, its resources and the track-info
 * members its own files call.
 */
public class Radio24826 extends RadioPage {

    // The track-info dialog's texts, set by showTrackInfo, Radio24826$16 and Radio24826$17.
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast,
      trackInfoDescription;
    boolean showingTrackInfo;
    // A stream whose server sent no status page (Radio24826$15); it is not asked again.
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
        return new Radio24826$15(this, item);
    }

    @Override
    TrackInfoListener newTagsListener(AudioItem item) {
        return new Radio24826$16(this, item);
    }

    @Override
    Runnable newBasicTrackInfo(AudioItem item) {
        return new Radio24826$17(this, item);
    }

    @Override
    Runnable newNoTrackInfo() {
        return new Radio24826$18(this);
    }

    @Override
    String lastStreamWithoutStatus() {
        return lastHtml;
    }

    @Override
    void setStreamTrackInfo(String title, String status, String description) {
        trackInfoTitle = title;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = status;
        trackInfoDescription = description;
        showingTrackInfo = true;
    }

    /**
     * Fills the track-info dialog while a result is showing.
     */
    @Override
    void updateTrackInfoViews() {
        if (showingTrackInfo) {
            fillTrackInfoViews(trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast,
              trackInfoDescription);
        }
    }

    // Radio24826$15 to $17 reach the track-info members as statics that take the page.

    static void showTrackInfo(Radio24826 radio, AudioItem item, TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }

    static void clearTrackInfo(Radio24826 radio) {
        radio.clearTrackInfo();
    }

    /**
     * Tags a file lacks come back as null; they are kept as empty texts, whose sections the
     * dialog hides.
     */
    static void refreshTrackInfoFields(Radio24826 radio) {
        radio.trackInfoArtist = emptyIfNull(radio.trackInfoArtist);
        radio.trackInfoAlbum = emptyIfNull(radio.trackInfoAlbum);
        radio.trackInfoYear = emptyIfNull(radio.trackInfoYear);
    }

    static void updateTrackInfoViews(Radio24826 radio) {
        radio.updateTrackInfoViews();
    }
}
