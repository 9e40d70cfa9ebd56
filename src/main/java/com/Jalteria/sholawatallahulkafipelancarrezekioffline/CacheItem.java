/*
 * A mutable per-URL record kept in AudioCacheMap and written field by field to the cache file. Its
 * temp path starts empty rather than null, and its status starts at READY.
 */
package com.Jalteria.sholawatallahulkafipelancarrezekioffline;

/**
 * The cache's record of one URL.
 */
public class CacheItem {

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public Status status = Status.READY;
    /** Set once the file has been downloaded into the cache folder. */
    public boolean downloaded;
    public int progress;
    public String tempPath = "";

    /** A fresh item, as for a URL the cache does not hold. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
