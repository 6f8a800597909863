package com.mivorio.dev137436.app249763;

import android.content.Intent;

/**
 * Radio 24810. Its list comes through Radio24810_PlaylistManager: read back from the saved file,
 * or expanded from the resource arrays and saved. The tracks play through AudioService with the
 * shared controls, and a long press on a track shows its info through Radio24810$15 to $18.
 * RadioPage holds all of that; the page gives its manager, its resources and the track-info
 * members its own files call.
 */
public class Radio24810 extends RadioPage {

    // The track-info dialog's texts, set by showTrackInfo, Radio24810$16 and Radio24810$17.
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast,
      trackInfoDescription;
    boolean showingTrackInfo;
    // A stream whose server sent no status page (Radio24810$15); it is not asked again.
    volatile String lastBadHtml;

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
        return new Radio24810$15(this, item);
    }

    @Override
    TrackInfoListener newTagsListener(AudioItem item) {
        return new Radio24810$16(this, item);
    }

    @Override
    Runnable newBasicTrackInfo(AudioItem item) {
        return new Radio24810$17(this, item);
    }

    @Override
    Runnable newNoTrackInfo() {
        return new Radio24810$18(this);
    }

    @Override
    String lastStreamWithoutStatus() {
        return lastBadHtml;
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

    // Radio24810$15 to $17 reach the track-info members as statics that take the page.

    static void showTrackInfo(Radio24810 radio, AudioItem item, TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }

    static void clearTrackInfo(Radio24810 radio) {
        radio.clearTrackInfo();
    }

    /**
     * Tags a file lacks come back as null; they are kept as empty texts, whose sections the
     * dialog hides.
     */
    static void refreshTrackInfoFields(Radio24810 radio) {
        radio.trackInfoArtist = emptyIfNull(radio.trackInfoArtist);
        radio.trackInfoAlbum = emptyIfNull(radio.trackInfoAlbum);
        radio.trackInfoYear = emptyIfNull(radio.trackInfoYear);
    }

    static void updateTrackInfoViews(Radio24810 radio) {
        radio.updateTrackInfoViews();
    }
}
