/*
 * Plain data holder handed to a TrackInfoListener; its fields are package-visible and are set once
 * by the constructor.
 */
package com.Jalteria.sholawatallahulkafipelancarrezekioffline;

/**
 * The tags read from a track: artist, album and genre. A tag the file lacks is null.
 */
class TrackInfo {
    String artist;
    String album;
    String genre;

    TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
