/*
 * Callback that reports a cache item's new status, keyed by its filename.
 */
package com.Jalteria.sholawatallahulkafipelancarrezekioffline;

interface StatusListener {
    void onStatusChange(String filename, CacheItem.Status status);
}
