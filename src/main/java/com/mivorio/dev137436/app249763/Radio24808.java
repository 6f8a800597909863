package com.mivorio.dev137436.app249763;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

/**
 * Radio 24808. Its list comes through Radio24808_PlaylistManager: read back from the saved file,
 * or expanded from the resource arrays and saved. The tracks play through AudioService with the
 * shared controls, and a long press on a track shows its info through Radio24808DownloadListener to Radio24808ErrorRunnable.
 * RadioPage holds all of that; the page gives its manager, its resources and the track-info
 * members its own files call.
 */
public class Radio24808 extends RadioPage {

    // The track-info dialog's texts, set by showTrackInfo, Radio24808TrackInfoListener and Radio24808ShowInfoRunnable. This
    // page shows the genre where its siblings show the year, and the stream status as comment.
    String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription;
    boolean trackInfoLoaded;
    // A stream whose server sent no status page (Radio24808DownloadListener); it is not asked again.
    volatile String lastError;

    public Radio24808() {
        super(Radio24808_PlaylistManager.class, "Radio24808_playlist.json",
          "Radio24808/radio_playlist_249763_137436_24808", R.string.Radio24808_activity_title,
          R.layout.audio_list_row_radio24808, R.array.Radio24808_track_files, R.array.Radio24808_track_titles,
          R.array.Radio24808_track_descriptions, R.array.Radio24808_track_types);
    }

    @Override
    String actionPrefix() {
        return Radio24808_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Radio24808_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getLoadedPlaylist() {
        return Radio24808_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setLoadedPlaylist(Playlist playlist) {
        Radio24808_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    boolean isWritingPlaylist() {
        return Radio24808_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    StreamInfoTask.DownloadListener2 newStreamInfoListener(AudioItem item) {
        return new Radio24808DownloadListener(this, item);
    }

    @Override
    TrackInfoListener newTagsListener(AudioItem item) {
        return new Radio24808TrackInfoListener(this, item);
    }

    @Override
    Runnable newBasicTrackInfo(AudioItem item) {
        return new Radio24808ShowInfoRunnable(this, item);
    }

    @Override
    Runnable newNoTrackInfo() {
        return new Radio24808ErrorRunnable(this);
    }

    @Override
    String lastStreamWithoutStatus() {
        return lastError;
    }

    @Override
    void setStreamTrackInfo(String title, String status, String description) {
        trackTitle = title;
        trackArtist = "";
        trackAlbum = "";
        trackGenre = "";
        trackComment = status;
        trackDescription = description;
        trackInfoLoaded = true;
    }

    /**
     * Fills the track-info dialog while a result is showing.
     */
    @Override
    void updateTrackInfoViews() {
        if (trackInfoLoaded) {
            fillTrackInfoViews(trackTitle, trackArtist, trackAlbum, trackGenre, trackComment,
              trackDescription);
        }
    }

    /**
     * The track-info dialog's year section is headed genre.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = super.onCreateDialog(id);
        if (id == DIALOG_TRACK_INFO) {
            ((TextView)trackInfoView.findViewById(R.id.year_heading)).setText(R.string.Radio24808_track_info_genre);
        }
        return dialog;
    }

    /**
     * Tags a file lacks come back as null; they are kept as empty texts, whose sections the
     * dialog hides.
     */
    void applyTrackInfoFields() {
        trackArtist = emptyIfNull(trackArtist);
        trackAlbum = emptyIfNull(trackAlbum);
        trackGenre = emptyIfNull(trackGenre);
    }

    // Radio24808TrackInfoListener and Radio24808ShowInfoRunnable fill the dialog under this name.
    void updateTrackInfoDisplay() {
        updateTrackInfoViews();
    }
}
