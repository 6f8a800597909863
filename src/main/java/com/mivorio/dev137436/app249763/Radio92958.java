package com.mivorio.dev137436.app249763;

import android.content.Intent;

/**
 * Radio 92958. Its list comes through Radio92958_PlaylistManager: read back from the saved file,
 * or expanded from the resource arrays and saved. The tracks play through AudioService with the
 * shared controls, and a long press on a track shows its info through Radio92958$15 to $18.
 * RadioPage holds all of that; the page gives its manager, its resources and the track-info
 * members its own files call.
 */
public class Radio92958 extends RadioPage {

    // The track-info dialog's texts, set by showTrackInfo, Radio92958$16 and Radio92958$17.
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast,
      trackInfoDescription;
    boolean showingTrackInfo;
    // A stream whose server sent no status page (Radio92958$15); it is not asked again.
    volatile String lastBadHtml;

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
        return new Radio92958$15(this, item);
    }

    @Override
    TrackInfoListener newTagsListener(AudioItem item) {
        return new Radio92958$16(this, item);
    }

    @Override
    Runnable newBasicTrackInfo(AudioItem item) {
        return new Radio92958$17(this, item);
    }

    @Override
    Runnable newNoTrackInfo() {
        return new Radio92958$18(this);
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

    // Radio92958$15 to $17 reach the track-info members as statics that take the page.

    static void showTrackInfo(Radio92958 radio, AudioItem item, TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }

    static void clearTrackInfo(Radio92958 radio) {
        radio.clearTrackInfo();
    }

    /**
     * Tags a file lacks come back as null; they are kept as empty texts, whose sections the
     * dialog hides.
     */
    static void refreshTrackInfoFields(Radio92958 radio) {
        radio.trackInfoArtist = emptyIfNull(radio.trackInfoArtist);
        radio.trackInfoAlbum = emptyIfNull(radio.trackInfoAlbum);
        radio.trackInfoYear = emptyIfNull(radio.trackInfoYear);
    }

    static void updateTrackInfoViews(Radio92958 radio) {
        radio.updateTrackInfoViews();
    }
}
