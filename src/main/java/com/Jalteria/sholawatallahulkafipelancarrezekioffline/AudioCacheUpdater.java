/*
 * Marks one URL as downloaded in a named cache file on a worker thread, whether or not that file's
 * map is currently in memory. It prefers the registered map, so the in-memory copy and the file
 * stay the same. Otherwise it reads the file, changes the copy and writes it back. Any action
 * other than SET_DOWNLOADED is answered with ERROR.
 */
package com.Jalteria.sholawatallahulkafipelancarrezekioffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * SET_DOWNLOADED: marks EXTRA_KEY downloaded in the cache file named EXTRA_AUDIO_CACHE_FILENAME and
 * saves that file, then broadcasts SAVED with the request's extras, or ERROR. A map registered
 * under that name is updated in place, so a later switch back to that file sees the change.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.startForeground(this);
        String action = "com.Jalteria.sholawatallahulkafipelancarrezekioffline.AudioCacheUpdater.broadcast.ERROR";
        if ("com.Jalteria.sholawatallahulkafipelancarrezekioffline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
            String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null)
                    map = AudioCacheLoader.read(this, filename);
                // the file at EXTRA_PATH is the one map.getFilePath(key) names
                map.setFlag(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                AudioCacheSaver.write(this, filename, map);
                action = "com.Jalteria.sholawatallahulkafipelancarrezekioffline.AudioCacheUpdater.broadcast.SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }

        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request, key and cache filename included, goes back so a receiver can
        // tell which request finished.
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
