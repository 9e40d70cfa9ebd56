/*
 * The value MediaResultTask hands to its listener's onResult. A null trackInfo is a normal outcome
 * there, not an error.
 */
package com.Jalteria.sholawatallahulkafipelancarrezekioffline;

/**
 * The outcome of reading a track's tags: its TrackInfo, or null when it has no artist, album or
 * genre tag.
 */
class MediaResult {
    TrackInfo trackInfo;

    MediaResult(TrackInfo trackInfo) {
        this.trackInfo = trackInfo;
    }
}
