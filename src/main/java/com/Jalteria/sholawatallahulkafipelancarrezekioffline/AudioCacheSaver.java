/*
 * Writes a registered AudioCacheMap as one JSON object into app-private storage, in the layout
 * AudioCacheLoader.read expects, and broadcasts the outcome. Each request first makes the service
 * a foreground service. It then looks the map up by filename through
 * AudioCacheService.getCacheMap. When no map is registered under that name nothing is written and
 * ERROR is sent. AudioCacheUpdater reuses the static startForeground and write.
 */
package com.Jalteria.sholawatallahulkafipelancarrezekioffline;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes the map that AudioCacheService registered under EXTRA_FILENAME to the app-private file of
 * that name, as JSON, then broadcasts SAVED, or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Saver and updater are started with startForegroundService, so each request makes them a
     * foreground service. AudioCacheService, which alone starts them, creates the "audio_cache"
     * channel in its onCreate. The id is not the download notification's, so that stopping these
     * services does not take AudioCacheService's notification with them.
     */
    static void startForeground(Service service) {
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .build());
    }

    // one JSON object keyed by URL
    static void write(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        // The map is concurrent, so its iteration never throws on concurrent change; an entry
        // added or changed while this loop runs may or may not be written.
        for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject()
                    .put("status", item.status.name())
                    .put("downloaded", item.downloaded)
                    .put("progress", item.progress)
                    .put("tempPath", item.tempPath));
        }
        // MODE_PRIVATE replaces the file's whole content, so after a save the file holds exactly
        // the entries written here.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(this);
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // The action starts as ERROR and turns to SAVED only after a write that did not throw.
        String action = "com.Jalteria.sholawatallahulkafipelancarrezekioffline.AudioCacheSaver.broadcast.ERROR";
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map != null) {
            try {
                write(this, filename, map);
                action = "com.Jalteria.sholawatallahulkafipelancarrezekioffline.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }

        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
