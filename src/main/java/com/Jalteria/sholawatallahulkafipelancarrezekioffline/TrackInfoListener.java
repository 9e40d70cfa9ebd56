/*
 * Single-method callback, so a lambda can receive the TrackInfo result.
 */
package com.Jalteria.sholawatallahulkafipelancarrezekioffline;

/**
 * Receives the track info read for one track.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
