/*
 * A static holder for the latest Playlist; loading and expanding both overwrite it, so whichever
 * reports last wins.
 */
package com.Jalteria.sholawatallahulkafipelancarrezekioffline;

/**
 * Told by the playlist services of the current playlist; keeps the one it was last told of.
 */
class AudioService {
    // written on a playlist service's worker thread
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }
}
