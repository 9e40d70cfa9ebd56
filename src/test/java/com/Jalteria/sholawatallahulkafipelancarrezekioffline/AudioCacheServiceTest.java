/*
 * Drives AudioCacheService under Robolectric against the local HTTP server from
 * FileDownloaderTest, checking downloads, deletes, switching between cache files, and binding. The
 * service is created once per test. Work it hands to other services is only queued, and next()
 * runs the oldest queued start by hand, so each test steps through loaders, savers, downloads and
 * the updater in a fixed order. Broadcasts recorded in setUp collect in web.got, and the tests
 * compare their action names, in order, with what each step should send.
 */
package com.Jalteria.sholawatallahulkafipelancarrezekioffline;

import static com.Jalteria.sholawatallahulkafipelancarrezekioffline.AudioCacheService.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the cache's broadcast actions; actions() keeps only the part after the last dot,
     * so AC + "SAVED" reads back as SAVED.
     */
    static final String AC = FileDownloaderTest.P + "AudioCache.broadcast.";
    /**
     * Used as a helper for its server, broadcast recorder and prefixes; its setUp and tearDown are
     * called by hand.
     */
    final FileDownloaderTest web = new FileDownloaderTest();
    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<AudioCacheService> controller;
    AudioCacheService service;
    String url;

    @Before
    public void setUp() throws Exception {
        web.setUp();
        url = web.base + "track.mp3";
        // Runs AsyncTask background work inline on the calling thread; results posted back to the
        // main looper still wait until it is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // Records every cache outcome the tests check, in arrival order.
        web.record(AC + "DOWNLOADED", AC + "ALREADY_IN_CACHE", AC + "DELETED", AC + "ERROR", AC + "LOADED", AC + "SAVED");
    }

    @After
    public void tearDown() {
        web.tearDown();
    }

    /**
     * Sends one start command; a String value goes in as a string extra, a Boolean as a boolean
     * extra, and null adds no extra.
     */
    void command(String action, String extra, Object value) {
        Intent intent = new Intent(app, AudioCacheService.class).setAction(action);
        if (value instanceof String)
            intent.putExtra(extra, (String) value);
        else if (value != null)
            intent.putExtra(extra, (Boolean) value);
        controller.withIntent(intent).startCommand(0, 1);
    }

    // runs the next service the cache started
    void next() throws Exception {
        // With nothing queued the intent is null and handle fails, so each call must match a start
        // the service really made.
        FileDownloaderTest.handle(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadsATrackIntoTheCache() throws Exception {
        // the service's receiver comes first, so this one sees the notification it has just updated
        final int[] progressMax = {0};
        IntentFilter progress = new IntentFilter(FileDownloaderTest.FD + "PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getNotification(R.id.audio_download_notification);
                progressMax[0] = notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
            }
        }, progress);

        command(ACTION_DOWNLOAD, EXTRA_FROM_URI, url);
        assertEquals(CacheItem.Status.QUEUED, service.getItem(url).status);
        next();
        // Once the progress broadcast has arrived, the notification's maximum equals the body
        // length, 300000 bytes.
        assertEquals(FileDownloaderTest.BODY.length, progressMax[0]);
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
        assertArrayEquals(FileDownloaderTest.BODY, Files.readAllBytes(new File(service.getFilePath(url)).toPath()));
        assertTrue(shadowOf(service).isForegroundStopped());

        // Downloading a URL that is already cached returns true, and its ALREADY_IN_CACHE
        // broadcast only arrives once the main looper is idled.
        assertTrue(service.download(url));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.Status.READY, service.getItem(url).status);
        assertEquals(Arrays.asList("DOWNLOADED", "ALREADY_IN_CACHE"), web.actions());
        assertTrue(shadowOf(service).isForegroundStopped());

        String queued = web.base + "queued.mp3";
        service.download(queued);
        // Discards the queued download's own start, so the next start popped is the cancel.
        shadowOf(app).getNextStartedService();
        // Cancelling a download that never ran sends FileDownloader a CANCEL start carrying the
        // same URI.
        service.cancelDownload(queued);
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloaderTest.P + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(queued, cancel.getStringExtra(EXTRA_FROM_URI));
    }

    @Test
    public void aDownloadForAnotherCacheFileGoesToTheUpdater() throws Exception {
        service.setCurrentFile("a");
        next(); // loader: no file a yet
        // Started while a is current, so the download stays tied to a even after b becomes
        // current.
        service.download(url);
        service.setCurrentFile("b");
        next(); // the download, tagged a, starts the updater
        next(); // saver a
        next(); // loader b
        next(); // updater
        // Traced in order: loader a finds no file (ERROR), the switch saves a (SAVED), loader b
        // finds no file (ERROR), and the updater's run yields DOWNLOADED.
        assertEquals(Arrays.asList("ERROR", "SAVED", "ERROR", "DOWNLOADED"), web.actions());
        assertTrue(AudioCacheLoader.read(app, "a").isDownloaded(url));
        // b is current and its map lacks the URL; switching back to a shows it downloaded.
        assertFalse(service.isDownloaded(url));
        service.setCurrentFile("a");
        assertTrue(service.isDownloaded(url));
    }

    @Test
    public void deletesACachedTrack() throws Exception {
        String stuck = web.base + "stuck.mp3";
        // stuck's cache path is turned into a folder, so deleting it must fail.
        File file = new File(service.getFilePath(url)), folder = new File(service.getFilePath(stuck));
        // a folder that holds a file can't be deleted
        new File(folder, "inside").mkdirs();
        Files.write(file.toPath(), new byte[] {1});
        // Marks both URLs downloaded in the current map without a real download.
        service.setItemFlag(url, true);
        service.setItemFlag(stuck, true);

        command(ACTION_DELETE, EXTRA_FROM_URI, url);
        // delete returns true even for the folder that will fail, so its result reports that the
        // request was taken, not its outcome.
        assertTrue(service.delete(stuck));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertFalse(service.isDownloaded(url));
        // The deleted item is READY again with its flag cleared, while the failed one keeps its
        // flag.
        assertEquals(CacheItem.Status.READY, service.getItem(url).status);
        assertTrue(service.isDownloaded(stuck));
        assertEquals(Arrays.asList("DELETED", "ERROR"), web.actions());
        // Index 1 is the ERROR broadcast, and its message names the path that could not be
        // deleted.
        assertEquals("Unable to delete file " + folder.getPath(), web.got.get(1).getStringExtra(EXTRA_ERROR_MESSAGE));
    }

    // the registry of maps is static, so each test uses its own file names
    @Test
    public void switchesSavesLoadsAndMergesCacheFiles() throws Exception {
        String other = web.base + "other.mp3";
        service.setCurrentFile("x");
        next(); // loader: no file x yet
        // Nothing has changed yet, so an only-if-changed save starts no saver.
        command(ACTION_SAVE_CACHE, EXTRA_ONLY_IF_CHANGED, true);
        assertNull(shadowOf(app).getNextStartedService());
        // Setting a flag and a status counts as a change, so the same request now starts saver x.
        service.setItemFlag(url, true);
        service.setItemStatus(url, CacheItem.Status.DOWNLOADED);
        command(ACTION_SAVE_CACHE, EXTRA_ONLY_IF_CHANGED, true);
        next(); // saver x

        // Switching saves the old file before loading the new one, so saver x runs again before
        // loader y.
        service.setCurrentFile("y");
        next(); // saver x
        next(); // loader: no file y yet
        assertFalse(service.isDownloaded(url));
        service.setItemFlag(other, true);

        // Dropping x from the static registry makes the next switch read file x from disk instead
        // of reusing the map.
        AudioCacheService.putCacheMap("x", null); // as in a new process
        service.setCurrentFile("x");
        next(); // saver y
        next(); // loader x
        // The map read from disk has url but not other, which was only set while y was current.
        assertTrue(service.isDownloaded(url));
        assertFalse(service.isDownloaded(other));

        // Loading y while x is current merges y's entries into x, and afterwards file y no longer
        // exists.
        service.requestLoad("y");
        next(); // loader y, merging
        assertTrue(service.isDownloaded(url));
        assertTrue(service.isDownloaded(other));
        assertFalse(app.getFileStreamPath("y").exists());
        // A second request for y starts no service.
        service.requestLoad("y");
        assertNull(shadowOf(app).getNextStartedService());
        // Traced: loader x (ERROR), saver x (SAVED), saver x on the switch (SAVED), loader y
        // (ERROR), saver y (SAVED), loader x (LOADED), loader y merging (LOADED).
        assertEquals(Arrays.asList("ERROR", "SAVED", "SAVED", "ERROR", "SAVED", "LOADED", "LOADED"), web.actions());
    }

    @Test
    public void boundClientsGetTheServiceAsApi() {
        // onBind returns a LocalBinder whose getService is the same service instance, usable as an
        // AudioCacheApi.
        AudioCacheApi api = (AudioCacheApi) ((LocalBinder<?>) controller.get().onBind(new Intent(app, AudioCacheService.class))).getService();
        assertSame(service, api);
        assertTrue(api.download(url));
        assertEquals(CacheItem.Status.QUEUED, api.getItem(url).status);
        // Every cached file sits directly inside the cache directory.
        assertEquals(new File(api.getCacheDirectory()), new File(api.getFilePath(url)).getParentFile());
    }
}
