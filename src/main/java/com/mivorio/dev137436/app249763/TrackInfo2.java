package com.mivorio.dev137436.app249763;

/**
 * The status of a live stream, as its SHOUTcast server's 7.html page gives it. A status of 0 is
 * offline, anything else online.
 */
class TrackInfo2 {
    // The one instance with no status; callers compare against it by reference.
    private static final TrackInfo2 EMPTY = new TrackInfo2();

    public int currentListeners;
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    String songTitle = "";

    static TrackInfo2 empty() {
        return EMPTY;
    }

    /**
     * The song now playing, "" when the server names none.
     */
    public String getSongTitle() {
        return songTitle;
    }
}
