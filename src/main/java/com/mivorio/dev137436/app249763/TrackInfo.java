package com.mivorio.dev137436.app249763;

/**
 * The tags of an audio file. A tag the file lacks is null.
 */
class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
    public String genre;
}
