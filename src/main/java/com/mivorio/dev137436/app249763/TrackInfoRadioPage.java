package com.mivorio.dev137436.app249763;

/**
 * The track-info part that Radio24810, Radio24822, Radio24826, Radio69408 and Radio92958 share: the
 * dialog's texts under the names their DownloadListener, TrackInfoListener and ShowInfoRunnable
 * set, and the statics those files call through the page's own class name
 * (Radio24810.showTrackInfo(radio, ...) finds the one here). Radio24822's files call members of
 * their own names instead.
 */
abstract class TrackInfoRadioPage extends RadioPage {

    // The track-info dialog's texts, set by showTrackInfo and the page's TrackInfoListener and ShowInfoRunnable.
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast,
      trackInfoDescription;
    boolean showingTrackInfo;
    // A stream whose server sent no status page (the page's DownloadListener); it is not asked again.
    // Radio24822's and Radio24826's DownloadListener keep it under their own name, lastHtml.
    volatile String lastBadHtml;

    TrackInfoRadioPage(Class<?> managerClass, String playlistFile, String playlistId, int titleId,
      int rowLayoutId, int filesId, int titlesId, int descriptionsId, int typesId) {
        super(managerClass, playlistFile, playlistId, titleId, rowLayoutId, filesId, titlesId, descriptionsId,
          typesId);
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

    // The page's DownloadListener, TrackInfoListener and ShowInfoRunnable reach the track-info members as statics that take the page.

    static void showTrackInfo(TrackInfoRadioPage radio, AudioItem item, TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }

    static void clearTrackInfo(TrackInfoRadioPage radio) {
        radio.clearTrackInfo();
    }

    /**
     * Tags a file lacks come back as null; they are kept as empty texts, whose sections the
     * dialog hides.
     */
    static void refreshTrackInfoFields(TrackInfoRadioPage radio) {
        radio.trackInfoArtist = emptyIfNull(radio.trackInfoArtist);
        radio.trackInfoAlbum = emptyIfNull(radio.trackInfoAlbum);
        radio.trackInfoYear = emptyIfNull(radio.trackInfoYear);
    }

    static void updateTrackInfoViews(TrackInfoRadioPage radio) {
        radio.updateTrackInfoViews();
    }
}
