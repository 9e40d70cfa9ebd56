/*
 * Holds one CacheItem per URL and derives each URL's file and temp paths. Setters create the item
 * on first write, while getters never add one and fall back to a fresh default item. So a read of
 * an unknown key gives READY, not downloaded, progress 0 and an empty temp path. Only setStatus
 * notifies statusCallback; the flag, progress and temp path change silently.
 */
package com.Jalteria.sholawatallahulkafipelancarrezekioffline;

import android.os.Environment;
import android.webkit.URLUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache's items keyed by URL. A concurrent map, because AudioCacheSaver and AudioCacheUpdater
 * read and write maps off the main thread.
 */
class AudioCacheMap {

    interface DeleteCallback {
        void onDelete(String filePath, String result, boolean success);
    }

    /** Shared stand-in for no map; nothing may be attached to it. */
    static final AudioCacheMap empty = new AudioCacheMap(0, null);

    final Map<String, CacheItem> items;
    /**
     * Told of every setStatus call, including the first write to a key that was not there before.
     */
    public StatusListener statusCallback;
    public DeleteCallback deleteCallback;

    AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        items = new ConcurrentHashMap<>(capacity);
        this.deleteCallback = deleteCallback;
    }

    // the item for key, added when the map does not hold it yet
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The fallback item is not stored, so changes made to it are lost; only the setters change
        // the map.
        return item != null ? item : CacheItem.empty();
    }

    CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    void setStatus(String key, CacheItem.Status status) {
        item(key).status = status;
        if (statusCallback != null)
            statusCallback.onStatusChange(key, status);
    }

    void setFlag(String key, boolean flag) {
        item(key).downloaded = flag;
    }

    void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    void setProgressStatus(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    /**
     * Whether the map records a downloaded file for key, the one getFilePath names; whether that
     * file still exists is left to the caller.
     */
    boolean hasFile(String key) {
        return isDownloaded(key);
    }

    /**
     * The audio folder in this app's own folder on external storage.
     */
    String getDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Android/data/com.Jalteria.sholawatallahulkafipelancarrezekioffline/files/audio";
    }

    /**
     * The file name guessed from the URL, prefixed by the URL's hash so that two URLs ending in
     * the same name get different files.
     */
    String getFilePath(String key) {
        // Example: for a URL whose guessed name is song.mp3, the result is the folder, a slash,
        // the hex of the URL's hashCode, an underscore, then song.mp3. toHexString treats a
        // negative hash as unsigned, so it gives eight hex digits with no minus sign.
        return getDirectory() + "/" + Integer.toHexString(key.hashCode()) + "_"
                + URLUtil.guessFileName(key, null, null);
    }

    String createTempPath(String key) {
        // The temp file sits beside the final file under the same name plus .tmp.
        return getFilePath(key) + ".tmp";
    }

    void setTempPath(String key, String tempPath) {
        item(key).tempPath = tempPath;
    }

    String getTempPath(String key) {
        return getItem(key).tempPath;
    }

    /** Copies the other map's items into this one; where both hold a key, the other's wins. */
    void mergeFrom(AudioCacheMap other) {
        // putAll copies references, not items, so both maps then share the same CacheItem objects
        // for those keys.
        items.putAll(other.items);
    }
}
