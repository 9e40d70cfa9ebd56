/*
 * Names every stage the playlist services pass through while loading, expanding and saving, each
 * with its own error state, and a cancelled state for loading and expanding.
 */
package com.Jalteria.sholawatallahulkafipelancarrezekioffline;

/**
 * Where the playlist services stand. The services store the constant's name in shared
 * preferences, so renaming one breaks statuses already stored.
 */
enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
