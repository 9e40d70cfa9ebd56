/*
 * Declares what a bound client can ask of the audio cache. That covers reading and writing one
 * URL's CacheItem state (status, progress, downloaded flag), looking up its file, temp and folder
 * paths, and choosing which cache file is in use. It also covers starting, cancelling and deleting
 * downloads by URI string.
 */
package com.Jalteria.sholawatallahulkafipelancarrezekioffline;

import android.app.PendingIntent;

/**
 * What a client bound to AudioCacheService calls.
 */
public interface AudioCacheApi {
    CacheItem getItem(String key);

    void setItemProgress(String key, int progress);

    void setItemProgressStatus(String key, int progress, CacheItem.Status status);

    void setItemStatus(String key, CacheItem.Status status);

    void setItemFlag(String key, boolean flag);

    boolean isDownloaded(String key);

    boolean hasFile(String key);

    String getCacheDirectory();

    String getFilePath(String key);

    String getTempPath(String key);

    void requestLoad(String filenameToLoad);

    void setCurrentFile(String fileToSave);

    boolean download(String uriString);

    boolean requestDownload(String uriString, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String uriString);

    boolean delete(String uriString);
}
