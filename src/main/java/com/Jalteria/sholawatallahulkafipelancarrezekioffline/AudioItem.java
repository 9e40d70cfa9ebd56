/*
 * A plain holder of one track's title, description, source and type, filled when a playlist is
 * loaded or expanded and shown by the player's list.
 */
package com.Jalteria.sholawatallahulkafipelancarrezekioffline;

/**
 * One track of a playlist.
 */
class AudioItem {
    String title;
    String description;
    /** the track's file or URL */
    String file;
    String trackType;

    AudioItem(String file, String title, String description, String trackType) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
