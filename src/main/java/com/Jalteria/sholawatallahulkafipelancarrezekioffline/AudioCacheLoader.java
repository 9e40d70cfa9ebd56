/*
 * Rebuilds an AudioCacheMap from its saved JSON file on a worker thread and reports the outcome
 * with a local broadcast. onHandleIntent first checks that the file exists, then calls read, hands
 * the new map to AudioCacheService.putCacheMap under the same filename, and only then broadcasts.
 * A receiver of LOADED can therefore look the map up by name at once. The merge flag is not acted
 * on here; it is only passed through to the receiver.
 */
package com.Jalteria.sholawatallahulkafipelancarrezekioffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;

/**
 * Reads the app-private cache file named by EXTRA_FILENAME into a new map, registers it with
 * AudioCacheService, then broadcasts LOADED; FILE_NOT_FOUND when the file is absent, ERROR when it
 * can't be read. EXTRA_MERGE_AND_DELETE goes back as it came.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    // the format AudioCacheSaver.write writes
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        // Lines are joined with no separator; readLine has already dropped them and JSON does not
        // need them.
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null)
                text.append(line);
        }
        JSONObject json = new JSONObject(text.toString());
        // The map gets no delete callback here; it is left null for whoever uses the map.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject entry = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            // Every entry must hold all four fields or getString, getBoolean or getInt throws
            // JSONException. A status name outside CacheItem.Status makes valueOf throw
            // IllegalArgumentException.
            item.status = CacheItem.Status.valueOf(entry.getString("status"));
            item.downloaded = entry.getBoolean("downloaded");
            item.progress = entry.getInt("progress");
            item.tempPath = entry.getString("tempPath");
            map.items.put(key, item);
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String action;
        // An absent file gets its own FILE_NOT_FOUND action, so a run with no cache file yet can
        // be told apart from one that fails to read or parse.
        if (!getFileStreamPath(filename).exists()) {
            action = "com.Jalteria.sholawatallahulkafipelancarrezekioffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } else {
            try {
                // The map is registered before the broadcast is built, so it is in place when
                // LOADED arrives.
                AudioCacheService.putCacheMap(filename, read(this, filename));
                action = "com.Jalteria.sholawatallahulkafipelancarrezekioffline.AudioCacheLoader.broadcast.LOADED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                action = "com.Jalteria.sholawatallahulkafipelancarrezekioffline.AudioCacheLoader.broadcast.ERROR";
            }
        }

        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        // Defaults to false when the request carried no merge flag.
        broadcast.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
