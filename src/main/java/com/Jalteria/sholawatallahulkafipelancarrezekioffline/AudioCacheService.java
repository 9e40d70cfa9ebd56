/*
 * Keeps an in-memory map of cached audio items for one named cache file at a time and coordinates
 * the helper services that load, save, update and download it, talking to them through local
 * broadcasts. Requests come in as start-command intents or direct calls from bound clients. Each
 * request hands work to AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater or FileDownloader,
 * and the matching inner receiver reacts to their result broadcasts by updating the current map
 * and rebroadcasting the service's own events. A static registry of maps keyed by filename is how
 * maps reach the saver and come back from the loader. A counter of active downloads keeps the
 * service in the foreground until the last download ends, and then saves the map if it changed.
 */
package com.Jalteria.sholawatallahulkafipelancarrezekioffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Static registry of maps keyed by cache filename, shared by every component in the process.
     * It is created lazily as a ConcurrentHashMap, so it stays null until the first putCacheMap
     * call.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Registers a map under a filename, or removes the entry when the map is null. A null or empty
     * filename is ignored. The saver is handed only a filename, so it finds its map through this
     * registry.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();

            if (cacheMaps != null) {
                if (cacheMap != null)
                    cacheMaps.put(filename, cacheMap);
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty filename, for a registry that was never created, or for a
     * filename with no entry. Callers such as switchCurrent treat null as "not loaded yet".
     */
    public static AudioCacheMap getCacheMap(String filename) {
        return filename == null || filename.length() <= 0 || cacheMaps == null ? null
                : cacheMaps.get(filename);
    }

    /**
     * Stores a "notfound_" + filename flag in the "AudioCacheService" preferences. requestLoad
     * reads the same key and skips merge loads for that filename, so the prefix and preferences
     * name must stay in step in both places. Nothing in this class clears the flag.
     */
    private static void markNotFound(Context ctx, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Start-command actions dispatched in onStartCommand; intents sent to this service must carry
     * one of these.
     */
    public final static String ACTION_START = "com.Jalteria.sholawatallahulkafipelancarrezekioffline.AudioCache.action.START";
    public final static String ACTION_SAVE_CACHE = "com.Jalteria.sholawatallahulkafipelancarrezekioffline.AudioCache.action.SAVE_CACHE";
    public final static String ACTION_LOAD_CACHE = "com.Jalteria.sholawatallahulkafipelancarrezekioffline.AudioCache.action.LOAD_CACHE";
    public final static String ACTION_SET_ITEM = "com.Jalteria.sholawatallahulkafipelancarrezekioffline.AudioCache.action.SET_ITEM";
    public final static String ACTION_DOWNLOAD = "com.Jalteria.sholawatallahulkafipelancarrezekioffline.AudioCache.action.DOWNLOAD";
    public final static String ACTION_DELETE = "com.Jalteria.sholawatallahulkafipelancarrezekioffline.AudioCache.action.DELETE";

    /**
     * Actions of the local broadcasts this service sends to its listeners.
     */
    public final static String DOWNLOADED_BROADCAST_ACTION = "com.Jalteria.sholawatallahulkafipelancarrezekioffline.AudioCache.broadcast.DOWNLOADED";
    public final static String DOWNLOADING_BROADCAST_ACTION = "com.Jalteria.sholawatallahulkafipelancarrezekioffline.AudioCache.broadcast.DOWNLOADING";
    public final static String LOADED_BROADCAST_ACTION = "com.Jalteria.sholawatallahulkafipelancarrezekioffline.AudioCache.broadcast.LOADED";
    public final static String SAVED_BROADCAST_ACTION = "com.Jalteria.sholawatallahulkafipelancarrezekioffline.AudioCache.broadcast.SAVED";
    public final static String CANCELLED_BROADCAST_ACTION = "com.Jalteria.sholawatallahulkafipelancarrezekioffline.AudioCache.broadcast.CANCELLED";
    public final static String ERROR_BROADCAST_ACTION = "com.Jalteria.sholawatallahulkafipelancarrezekioffline.AudioCache.broadcast.ERROR";
    public final static String DELETED_BROADCAST_ACTION = "com.Jalteria.sholawatallahulkafipelancarrezekioffline.AudioCache.broadcast.DELETED";
    public final static String STATUS_CHANGE_BROADCAST_ACTION = "com.Jalteria.sholawatallahulkafipelancarrezekioffline.AudioCache.broadcast.STATUS_CHANGE";
    public final static String ALREADY_IN_CACHE_BROADCAST_ACTION = "com.Jalteria.sholawatallahulkafipelancarrezekioffline.AudioCache.broadcast.ALREADY_IN_CACHE";

    /**
     * Intent extra keys, shared with the helper services and with listeners of this service's
     * broadcasts.
     */
    public final static String EXTRA_FILENAME = "com.Jalteria.sholawatallahulkafipelancarrezekioffline.extra.FILENAME";
    public final static String EXTRA_FILE = "com.Jalteria.sholawatallahulkafipelancarrezekioffline.extra.FILE";
    public final static String EXTRA_FROM_URI = "com.Jalteria.sholawatallahulkafipelancarrezekioffline.extra.FROM_URI";
    public final static String EXTRA_TO_PATH = "com.Jalteria.sholawatallahulkafipelancarrezekioffline.extra.TO_PATH";
    public final static String EXTRA_KEY = "com.Jalteria.sholawatallahulkafipelancarrezekioffline.extra.KEY";
    public final static String EXTRA_PATH = "com.Jalteria.sholawatallahulkafipelancarrezekioffline.extra.PATH";
    public final static String EXTRA_ERROR_MESSAGE = "com.Jalteria.sholawatallahulkafipelancarrezekioffline.extra.ERROR_MESSAGE";
    public final static String EXTRA_MERGE_AND_DELETE = "com.Jalteria.sholawatallahulkafipelancarrezekioffline.extra.MERGE_AND_DELETE";
    public final static String EXTRA_PROGRESS_BYTES = "com.Jalteria.sholawatallahulkafipelancarrezekioffline.extra.PROGRESS_BYTES";
    public final static String EXTRA_TOTAL_BYTES = "com.Jalteria.sholawatallahulkafipelancarrezekioffline.extra.TOTAL_BYTES";
    public final static String EXTRA_OVERWRITE = "com.Jalteria.sholawatallahulkafipelancarrezekioffline.extra.OVERWRITE";
    public final static String EXTRA_ONLY_IF_CHANGED = "com.Jalteria.sholawatallahulkafipelancarrezekioffline.extra.ONLY_IF_CHANGED";
    public final static String EXTRA_AUTOPLAY = "com.Jalteria.sholawatallahulkafipelancarrezekioffline.extra.AUTOPLAY";
    public final static String EXTRA_AUTOPLAY_INTENT = "com.Jalteria.sholawatallahulkafipelancarrezekioffline.extra.AUTOPLAY_INTENT";
    public final static String EXTRA_AUDIO_CACHE_FILENAME = "com.Jalteria.sholawatallahulkafipelancarrezekioffline.extra.AUDIO_CACHE_FILENAME";
    public final static String EXTRA_STATUS = "com.Jalteria.sholawatallahulkafipelancarrezekioffline.extra.STATUS";
    public final static String EXTRA_ACCEPT_HEADER = "com.Jalteria.sholawatallahulkafipelancarrezekioffline.extra.ACCEPT_HEADER";
    public final static String EXTRA_TIMESTAMP = "com.Jalteria.sholawatallahulkafipelancarrezekioffline.extra.TIMESTAMP";
    public final static String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.Jalteria.sholawatallahulkafipelancarrezekioffline.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Name of the cache file the current map belongs to; "" means no file has been chosen yet,
     * which setCurrentFile treats as a special case.
     */
    private String currentFilename = "";
    /**
     * Filename of the load in progress. startLoader skips a second request for the same name, and
     * loader results for any other name are ignored.
     */
    private String loadingFilename;
    /**
     * Filename of the save in progress. startSaver skips a repeat request for it, and saver
     * results are only acted on when their filename matches.
     */
    private String savingFilename;
    /**
     * Filename to load once the running save ends; the saver receiver starts it and resets this to
     * "".
     */
    private String queuedFilename = "";
    /**
     * Both times are in milliseconds from System.currentTimeMillis. hasChangedSinceSave compares
     * them to decide whether a save is needed.
     */
    private long lastSaveTime;
    private long lastChangeTime;

    LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * URLs of downloads this service started or saw begin. It is set back to null whenever it
     * empties, so every reader must allow for null.
     */
    private Set<String> pendingUrls;
    /**
     * Number of foreground-notification starts not yet matched by a finished, cancelled or failed
     * download. When it falls to zero the service saves if needed and leaves the foreground.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Each call counts one more active download. startForeground is called again with the same id,
     * so the one notification is updated rather than a second one being added.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Does nothing when the key is empty, the map is null or a save for this key is already
     * running. The map is registered before the saver starts so the saver can look it up by
     * filename. startForegroundService obliges the saver to call startForeground soon after it
     * starts on newer Android versions.
     */
    private void startSaver(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0 && map != null
                && !key.equals(savingFilename)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(key, map);
            saverIntent.putExtra(EXTRA_FILENAME, key);
            savingFilename = key;
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Skips the request if this file is already being loaded. A loaded file that was waiting in
     * queuedFilename is taken off the queue so it is not loaded twice.
     */
    final void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0
                && !fileName.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, fileName);
            loadingFilename = fileName;
            startService(intent);
            if (fileName.equals(queuedFilename))
                queuedFilename = "";
        }
    }

    /**
     * Capacity given to every new AudioCacheMap created here.
     */
    static int defaultCapacity() {
        return 1024;
    }

    /**
     * Makes fileName the current file. If no map is registered for it, an empty map is registered
     * at once and a load is started; the loader's LOADED broadcast later calls back here with sync
     * true. If a map exists, it takes over this service's callbacks. With sync true, entries of
     * the map held so far are merged into it before it becomes current. For example, items added
     * before any file was named are merged into the map for "a.cache" when it is first chosen.
     */
    private void switchCurrent(String fileName, boolean sync) {
        AudioCacheMap map = getCacheMap(fileName);
        if (map == null) {
            cacheMap = new AudioCacheMap(defaultCapacity(), deleteCallback);
            cacheMap.statusCallback = statusCallback;
            putCacheMap(fileName, cacheMap);

            startLoader(fileName);
        } else {
            map.deleteCallback = deleteCallback;
            map.statusCallback = statusCallback;

            if (sync && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }

            cacheMap = map;
        }
        currentFilename = fileName;
    }

    /**
     * Saves whatever map is current under the given filename, which need not be currentFilename.
     */
    private void saveCurrent(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * All broadcasts here add Intent.CATEGORY_DEFAULT. An intent matches a filter only if every
     * one of its categories is in that filter, so listeners must add this category.
     */
    void broadcastLoaded(String file) {
        Intent broadcast = new Intent();
        broadcast.setAction(LOADED_BROADCAST_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, file);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    void broadcastCancelled(String file) {
        Intent broadcast = new Intent();
        broadcast.setAction(CANCELLED_BROADCAST_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, file);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Error broadcast tied to one item: the message goes in EXTRA_ERROR_MESSAGE and the item in
     * EXTRA_FILE.
     */
    void broadcastErrorMessage(String file, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction(ERROR_BROADCAST_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast.putExtra(EXTRA_FILE, file);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Generic error broadcast with no message; EXTRA_FILE is set to "" so listeners still find the
     * extra.
     */
    void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction(ERROR_BROADCAST_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILE, "");

        localBroadcastManager.sendBroadcast(broadcast);
    }

    void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction(DOWNLOADED_BROADCAST_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, toPath);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction(DELETED_BROADCAST_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, toPath);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The status is sent by enum name, so a listener can rebuild it with CacheItem.Status.valueOf.
     */
    private void broadcastStatusChange(String filename, CacheItem.Status status) {
        Intent broadcast = new Intent();
        broadcast.setAction(STATUS_CHANGE_BROADCAST_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILE, filename);

        localBroadcastManager.sendBroadcast(broadcast);
    }


    void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction(ALREADY_IN_CACHE_BROADCAST_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, toPath);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Example: a status change at 5000 ms and a save completing at 4000 ms gives true. A save
     * completing later, at 6000 ms, gives false until the next change.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves under currentFilename only when a change came after the last completed save. It runs
     * when the last active download ends and in onDestroy.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            saveCurrent(currentFilename);
        }
    }

    /**
     * Declared before cacheMap so that it is already set when cacheMap's initializer passes it in;
     * field initializers run in textual order. It turns the map's delete results into DELETED or
     * ERROR broadcasts.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDelete(String filePath, String result, boolean success) {
            if (success)
                broadcastDeleted(filePath, result);
            else
                broadcastErrorMessage(filePath, getString(R.string.unable_to_delete_file, result));
        }
    };

    /**
     * Initial map, not yet bound to a file. Its status callback is attached in onCreate, because
     * statusCallback is declared after this field and is still null here.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultCapacity(), deleteCallback);

    /**
     * Every status change in the current map lands here. It records the change time so the map is
     * saved later, broadcasts the change, and forwards it to statusListener when one is set.
     */
    private StatusListener statusCallback = new StatusListener() {
        @Override
        public void onStatusChange(String filename, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(filename, status);
            if (statusListener != null)
                statusListener.onStatusChange(filename, status);
        }
    };

    private StatusListener statusListener;

    /**
     * Built once and reused, so progress updates only change the text and progress bar on the same
     * builder. The "audio_cache" channel id matches the channel created in onCreate.
     * setOnlyAlertOnce keeps repeated updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Handles FileDownloader broadcasts. isCurrent is true when the download was started for the
     * current cache file; that file was sent as EXTRA_AUDIO_CACHE_FILENAME when the download
     * began. Events for other files are only handled when the current map already holds the URL as
     * downloaded.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The filename extra may be absent; isCurrent is then false.
            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            boolean isCurrent = filename != null && filename.equals(currentFilename);

            // A download has begun. The URL is recorded as pending, so a later requestDownload for
            // it returns early and its end is counted against activeDownloads.
            if ("com.Jalteria.sholawatallahulkafipelancarrezekioffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uriString = intent.getStringExtra(EXTRA_FROM_URI);
                if (uriString != null && uriString.length() > 0) {
                    if (!isCurrent && !cacheMap.isDownloaded(uriString))
                        return;

                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    cacheMap.setStatus(uriString, CacheItem.Status.DOWNLOADING);
                    addPendingUrl(uriString);
                    broadcastDownloading(uriString, toPath);
                }
            }

            // A download finished. The current map is updated only when the download belongs to it
            // or already knows the URL. Any cache file other than the current one is updated
            // further down, through AudioCacheUpdater.
            if ("com.Jalteria.sholawatallahulkafipelancarrezekioffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uriString = intent.getStringExtra(EXTRA_FROM_URI);
                if (uriString != null && uriString.length() > 0) {
                    if (isCurrent || cacheMap.isDownloaded(uriString)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setFlag(uriString, true);
                        cacheMap.setStatus(uriString, CacheItem.Status.DOWNLOADED);

                        // If there's an intent to auto-play this track on download, execute it
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                }
                            }
                        }

                        // Checked before the URL leaves pendingUrls, because after removal
                        // isPendingDownload would return false and the foreground count would not
                        // be lowered.
                        boolean isPending = isCurrent || isPendingDownload(uriString);

                        if (pendingUrls != null) {
                            pendingUrls.remove(uriString);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }

                        broadcastDownloaded(uriString, toPath);

                        // Only downloads that belong to the current file or are pending lower the
                        // counter. It is clamped at zero, and reaching zero saves any changes and
                        // removes the foreground notification.
                        if (isPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Writes the download into the cache file it was requested for. All extras of
                    // the incoming broadcast are copied, including the autoplay ones, and then the
                    // file, key and path are set explicitly. The updater reports back to
                    // AudioCacheUpdaterReceiver.
                    if (!isCurrent) {
                        // Update the audio cache file this download belongs to
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (filename != null && !filename.isEmpty() && uriString != null && !uriString.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.Jalteria.sholawatallahulkafipelancarrezekioffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                            updaterIntent.putExtra(EXTRA_KEY, uriString);
                            updaterIntent.putExtra(EXTRA_PATH, toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            // Progress only updates the notification; the map's status is left as it is.
            if ("com.Jalteria.sholawatallahulkafipelancarrezekioffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uriString = intent.getStringExtra(EXTRA_FROM_URI);
                if (uriString != null && uriString.length() > 0) {
                    if (!isCurrent && !cacheMap.isDownloaded(uriString))
                        return;

                    long bytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // Shows just the last path segment: "/data/files/audio/song.mp3" becomes
                    // "song.mp3". Backslash is only tried when there is no forward slash, and a
                    // path with neither is shown whole.
                    String filePath = "";
                    if (toPath != null) {
                        filePath = toPath;
                        int iSlash = toPath.lastIndexOf('/');
                        if (iSlash < 0)
                            iSlash = toPath.lastIndexOf('\\');
                        if (iSlash >= 0)
                            filePath = toPath.substring(iSlash + 1);
                    }

                    // Longs are cast to int for setProgress. A missing total extra gives 0 as the
                    // maximum.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filePath)
                            .setProgress((int) totalBytes, (int) bytes, false)
                            .build();

                    // Uses the same id as startForeground, so this replaces the foreground
                    // notification instead of adding another.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // Marks the item CANCELLED, then lowers the active-download count the same way a
            // finished download does.
            if ("com.Jalteria.sholawatallahulkafipelancarrezekioffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uriString = intent.getStringExtra(EXTRA_FROM_URI);
                if (uriString != null && uriString.length() > 0) {
                    if (!isCurrent && !cacheMap.isDownloaded(uriString))
                        return;

                    cacheMap.setStatus(uriString, CacheItem.Status.CANCELLED);

                    if (isCurrent || isPendingDownload(uriString)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(uriString);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // Marks the item ERROR and forwards the downloader's message. When there is no
            // message, it sends the generic error broadcast.
            if ("com.Jalteria.sholawatallahulkafipelancarrezekioffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String uriString = intent.getStringExtra(EXTRA_FROM_URI);
                if (uriString != null && uriString.length() > 0) {
                    if (!isCurrent && !cacheMap.isDownloaded(uriString))
                        return;

                    cacheMap.setStatus(uriString, CacheItem.Status.ERROR);

                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // This error broadcast carries only the message; unlike
                        // broadcastErrorMessage, it has no EXTRA_FILE.
                        Intent broadcast = new Intent();
                        broadcast.setAction(ERROR_BROADCAST_ACTION);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);

                        localBroadcastManager.sendBroadcast(broadcast);
                    } else
                        broadcastError();

                    // A failed download also counts as ended, so the foreground notification can
                    // be removed.
                    if (isCurrent || isPendingDownload(uriString)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(uriString);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Results for a filename other than savingFilename are
     * ignored. Saved, cancelled and failed saves each clear savingFilename and start any queued
     * load, so a failed save does not block later ones.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Jalteria.sholawatallahulkafipelancarrezekioffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a completed save moves lastSaveTime forward; a cancelled or failed save
                    // leaves the map counted as changed.
                    lastSaveTime = System.currentTimeMillis();

                    Intent broadcast = new Intent();
                    broadcast.setAction(SAVED_BROADCAST_ACTION);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);

                    localBroadcastManager.sendBroadcast(broadcast);

                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            if ("com.Jalteria.sholawatallahulkafipelancarrezekioffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);

                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            if ("com.Jalteria.sholawatallahulkafipelancarrezekioffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();

                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A load started by requestLoad carries
     * EXTRA_MERGE_AND_DELETE and is folded into the current map. A plain load only matters when it
     * is for the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Jalteria.sholawatallahulkafipelancarrezekioffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    // Merge load: the map registered under the loaded filename takes in the
                    // current map's entries and becomes current. It is then registered under
                    // currentFilename, and the source file is removed from disk, flagged as not
                    // found and dropped from the registry. Merge loads for the current file itself
                    // are ignored.
                    if (mergeAndDelete) {
                        boolean ok = false;
                        if (filename != null && filename.length() > 0
                                && !filename.equals(currentFilename)) {
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                if (map != null) {
                                    map.deleteCallback = deleteCallback;
                                    map.statusCallback = statusCallback;

                                    if (map != cacheMap) {
                                        if (cacheMap != null)
                                            map.mergeFrom(cacheMap);
                                    }

                                    cacheMap = map;

                                    // refresh current reference
                                    putCacheMap(currentFilename, cacheMap);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the cache files live.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // Deletion runs asynchronously, and its outcome does not
                                    // change what this receiver does next.
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onComplete(boolean success) {
                                            // the result is not used here
                                        }
                                    }).execute(path);
                                }

                                // Flagging the file as not found stops requestLoad from starting
                                // another merge of a file that has already been merged and
                                // deleted.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(filename);
                                ok = true;
                            }
                        }

                        // A merge changes the current map without going through the status
                        // callback, so the change time is set here to make sure the merged result
                        // is saved later.
                        if (ok) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        switchCurrent(filename, true);
                        if (filename.equals(queuedFilename))
                            queuedFilename = "";

                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            }

            // Cancelled loads are only reported for the load being tracked; that load's guard is
            // then cleared.
            if ("com.Jalteria.sholawatallahulkafipelancarrezekioffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }

            // A merge source that no longer exists is flagged so requestLoad stops asking for it.
            // A missing current file is reported as a generic error.
            if ("com.Jalteria.sholawatallahulkafipelancarrezekioffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }

            // Errors from merge loads are dropped without a broadcast. Only a failed tracked load
            // is reported, and it clears loadingFilename.
            if ("com.Jalteria.sholawatallahulkafipelancarrezekioffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that belonged to a cache file other than the
     * current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The updater has written the download into its cache file. Listeners get DOWNLOADED
            // in both branches; only pending downloads also lower the foreground count.
            if ("com.Jalteria.sholawatallahulkafipelancarrezekioffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_PATH);

                    // If there's an intent to auto-play this track on download, execute it
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }

                    // Adjust the count of pending downloads and notifications
                    if (isPendingDownload(key)) {
                        // pendingUrls is not null here, because isPendingDownload returned true
                        // only if it was non-null and held the key.
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;

                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }

            // Cancelled and failed updates only release the pending slot and foreground count; no
            // broadcast is sent for them.
            if ("com.Jalteria.sholawatallahulkafipelancarrezekioffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    // Adjust the count of pending downloads and notifications
                    if (isPendingDownload(key)) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.Jalteria.sholawatallahulkafipelancarrezekioffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    // Adjust the count of pending downloads and notifications
                    if (isPendingDownload(key)) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get a reference for the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist from Android O on. The "audio_cache" id must match the one
        // used in getNotificationBuilder. Low importance, secret lock-screen visibility and no
        // badge, lights or vibration keep the download notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared AudioCacheMap.empty instance with a fresh map, then
        // attaches the status callback. That callback could not be attached when the field was
        // initialized.
        if (cacheMap == null || cacheMap == AudioCacheMap.empty)
            cacheMap = new AudioCacheMap(defaultCapacity(), deleteCallback);

        cacheMap.statusCallback = statusCallback;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Jalteria.sholawatallahulkafipelancarrezekioffline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.Jalteria.sholawatallahulkafipelancarrezekioffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.Jalteria.sholawatallahulkafipelancarrezekioffline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.Jalteria.sholawatallahulkafipelancarrezekioffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.Jalteria.sholawatallahulkafipelancarrezekioffline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Jalteria.sholawatallahulkafipelancarrezekioffline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.Jalteria.sholawatallahulkafipelancarrezekioffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.Jalteria.sholawatallahulkafipelancarrezekioffline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Clears the save guard when the receiver is registered, so no stale filename
                // blocks the first save.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Jalteria.sholawatallahulkafipelancarrezekioffline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.Jalteria.sholawatallahulkafipelancarrezekioffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.Jalteria.sholawatallahulkafipelancarrezekioffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.Jalteria.sholawatallahulkafipelancarrezekioffline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Clears the load guard in the same way, so the first load for any file can start.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Jalteria.sholawatallahulkafipelancarrezekioffline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.Jalteria.sholawatallahulkafipelancarrezekioffline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.Jalteria.sholawatallahulkafipelancarrezekioffline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {

        } else if (action.equals(ACTION_SAVE_CACHE)) {
            // An empty or missing filename falls back to the current file. With
            // EXTRA_ONLY_IF_CHANGED set, the save only runs when there are unsaved changes.
            String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
            if ((filenameToSave == null || filenameToSave.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0)
                filenameToSave = currentFilename;

            boolean onlyIfChanges = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!onlyIfChanges || hasChangedSinceSave())
                saveCurrent(filenameToSave);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            // Loads the given file, or the current file when none is given, through startLoader's
            // duplicate guard. This does not change currentFilename.
            String filenameToLoad = intent.getStringExtra(EXTRA_FILENAME);
            if ((filenameToLoad == null || filenameToLoad.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0)
                filenameToLoad = currentFilename;

            startLoader(filenameToLoad);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String uriString = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            requestDownload(uriString, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String uriString = intent.getStringExtra(EXTRA_FROM_URI);
            delete(uriString);
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get a LocalBinder around this instance and call the public methods below
        // directly on the main thread.
        return new LocalBinder<>(this);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cacheMap != null) {
            cacheMap.statusCallback = null;
            cacheMap.deleteCallback = null;

            cacheMap = null;
        }
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * This accessor and the ones below pass straight through to the current map. Once onDestroy
     * has cleared it, they return defaults: an empty item, false or "".
     */
    public CacheItem getItem(String key) {
        if (cacheMap != null)
            return cacheMap.getItem(key);
        return CacheItem.empty();
    }

    public void setItemProgress(String key, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(key, progress);
    }

    public void setItemProgressStatus(String key, int progress, CacheItem.Status status) {
        if (cacheMap != null)
            cacheMap.setProgressStatus(key, progress, status);
    }

    public void setItemStatus(String key, CacheItem.Status status) {
        if (cacheMap != null)
            cacheMap.setStatus(key, status);
    }

    public void setItemFlag(String key, boolean flag) {
        if (cacheMap != null)
            cacheMap.setFlag(key, flag);
    }

    public boolean isDownloaded(String key) {
        if (cacheMap != null)
            return cacheMap.isDownloaded(key);
        return false;
    }

    public boolean hasFile(String key) {
        if (cacheMap != null)
            return cacheMap.hasFile(key);
        return false;
    }

    public String getCacheDirectory() {
        if (cacheMap != null)
            return cacheMap.getDirectory();
        return "";
    }

    public String getFilePath(String key) {
        if (cacheMap != null)
            return cacheMap.getFilePath(key);
        return "";
    }

    public String getTempPath(String key) {
        if (cacheMap != null)
            return cacheMap.getTempPath(key);
        return "";
    }

    /**
     * Asks the loader to load another cache file and merge it into the current map; the result
     * arrives as a LOADED broadcast with EXTRA_MERGE_AND_DELETE. Files flagged as not found and
     * the current file itself are skipped. The filename must not be null.
     */
    public void requestLoad(String filenameToLoad) {
        if (filenameToLoad.length() > 0) {
            boolean notFound = false;
            {
                if (filenameToLoad.length() > 0) {
                    SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                    if (preferences != null)
                        notFound = preferences.getBoolean("notfound_" + filenameToLoad, false);
                }
            }
            if (!notFound && !filenameToLoad.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filenameToLoad);
                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(intent);
            }
        }
    }

    /**
     * Switches the current cache file. If a file was already current, its map is registered and
     * saved under the old name before switching without a merge. If no file was current yet,
     * entries gathered so far are merged into the new file's map. When cacheMap is null it just
     * switches. Asking for the file that is already current does nothing.
     */
    public void setCurrentFile(String fileToSave) {
        if (fileToSave.length() > 0) {
            if (cacheMap != null) {
                if (fileToSave.equals(currentFilename))
                    return;

                // switch to new current
                if (currentFilename != null && currentFilename.length() > 0) {
                    // save the cache we have
                    putCacheMap(currentFilename, cacheMap);
                    saveCurrent(currentFilename);
                } else {
                    // don't save since we have no reference to which file
                    switchCurrent(fileToSave, true);
                    return;
                }
            }

            switchCurrent(fileToSave, false);
        }
    }

    /**
     * The set is created on first use; it is set back to null elsewhere whenever it empties.
     */
    private void addPendingUrl(String uriString) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(uriString);
    }

    /**
     * Safe to call with a null URL or while no downloads are pending; it returns false in both
     * cases.
     */
    boolean isPendingDownload(String uriString) {
        return pendingUrls != null && uriString != null && pendingUrls.contains(uriString);
    }

    public boolean download(String uriString) {
        return requestDownload(uriString, false, false, null);
    }

    /**
     * Returns true when the URL is already pending, is already cached with its file on disk
     * (unless overwrite is set), or a download was started. It returns false for an empty URL, a
     * missing map or no network. An entry whose file is missing from disk is downloaded again.
     */
    public boolean requestDownload(String uriString, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(uriString)) return true;

        if (cacheMap != null && uriString != null && uriString.length() > 0) {
            if (!overwrite && cacheMap.hasFile(uriString)) {
                String fileName = cacheMap.getFilePath(uriString);
                File file = new File(fileName);
                if (file.exists()) {
                    cacheMap.setStatus(uriString, CacheItem.Status.READY);
                    broadcastAlreadyInCache(uriString, fileName);
                    return true;
                }

            }

            if (NetworkUtil.isNetworkAvailable()) {
                // Start the foreground notification only for a download that is started, as the
                // receivers leave foreground only when one of those ends.
                foregroundNotification();

                cacheMap.setStatus(uriString, CacheItem.Status.QUEUED);

                // The cache directory is created before the temp path is made and recorded for the
                // item.
                File dir = new File(cacheMap.getDirectory());
                dir.mkdirs();
                String tempPath = cacheMap.createTempPath(uriString);
                cacheMap.setTempPath(uriString, tempPath);

                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, uriString);
                intent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(uriString));
                intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // Tags the download with the file current at request time. If the current file
                // changes before it finishes, the receiver sees isCurrent false and sends the
                // result to AudioCacheUpdater instead.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                intent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);
                startService(intent);

                // Added after the downloader starts. The DOWNLOADING broadcast adds the URL again,
                // which the set ignores.
                addPendingUrl(uriString);

                return true;
            }
        }

        return false;
    }

    /**
     * Each call counts as one active download through startForegroundNotification; the content
     * text is reset to "" until progress arrives.
     */
    private void foregroundNotification() {
        startForegroundNotification(getNotificationBuilder()
                .setContentText("")
                .build());
    }

    void broadcastDownloading(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction(DOWNLOADING_BROADCAST_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, toPath);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Only queued or downloading items are cancelled. The downloader reports back with a CANCELLED
     * broadcast, and FileDownloaderReceiver then updates the status and the foreground count.
     */
    public void cancelDownload(String uriString) {
        if (cacheMap != null && uriString != null && uriString.length() > 0) {
            CacheItem.Status status = cacheMap.getStatus(uriString);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.Jalteria.sholawatallahulkafipelancarrezekioffline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, uriString);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);

                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the map has a file entry for the URL, even before the asynchronous
     * delete finishes or when the path is empty. If the file is already gone from disk, the item
     * is reset to unflagged and READY at once. It returns false when there is no entry.
     */
    public boolean delete(final String uriString) {
        if (cacheMap != null && uriString != null && uriString.length() > 0) {
            if (cacheMap.hasFile(uriString)) {
                final String path = cacheMap.getFilePath(uriString);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onComplete(boolean success) {
                                // The flag is cleared and the status set to READY only when
                                // FileDeleteTask reports success.
                                if (success) {
                                    cacheMap.setFlag(uriString, false);
                                    cacheMap.setStatus(uriString, CacheItem.Status.READY);
                                    broadcastDeleted(uriString, path);
                                } else {
                                    // On failure the item keeps its flag and status, and listeners
                                    // get an error message naming the path.
                                    broadcastErrorMessage(uriString, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);

                    } else {
                        cacheMap.setFlag(uriString, false);
                        cacheMap.setStatus(uriString, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }
}
