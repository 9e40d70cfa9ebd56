/*
 * Runs the same test bodies against two playlist IntentServices, which share no type but
 * IntentService, so every helper uses is22 to send each call to the class in hand. A
 * LocalBroadcastManager receiver, registered before each test, appends every result broadcast to
 * received in arrival order, and the assertions index into that list. handle calls onHandleIntent
 * directly on the test thread and then idles the main looper so that queued broadcasts arrive
 * before anything is checked. Status is read back through each class's static readStatus. The
 * current playlist is set and read through static accessors, so within one test that state carries
 * from one step to the next.
 */
package com.Jalteria.sholawatallahulkafipelancarrezekioffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Both playlist services, driven by their Intents as the player screen sends them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Every extra key is this prefix plus a name, as in EXTRA + "FILENAME", and both services are
     * driven with the same keys.
     */
    private static final String EXTRA = "com.Jalteria.sholawatallahulkafipelancarrezekioffline.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Grows for the whole test, so expandSaveLoad relies on its first three broadcasts landing at
     * indexes 0, 1 and 2.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registers five result actions under each service prefix, ten in all, so one receiver
        // catches whichever service the test drives.
        for (String prefix : new String[] {
            Audioplayer_1602167122_e70dc2eb6d_PlaylistManager.getActionPrefix(),
            Audioplayer_1602167119_ef66401c98_PlaylistManager.getActionPrefix()}) {
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
                filter.addAction(prefix + "broadcast." + name);
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @Test
    public void expandSavesAndLoadReadsBack_1602167122() {
        expandSaveLoad(create(Audioplayer_1602167122_e70dc2eb6d_PlaylistManager.class));
    }

    @Test
    public void expandSavesAndLoadReadsBack_1602167119() {
        expandSaveLoad(create(Audioplayer_1602167119_ef66401c98_PlaylistManager.class));
    }

    @Test
    public void staleNotFoundCancelledAndNothingToExpand_1602167122() {
        branches(create(Audioplayer_1602167122_e70dc2eb6d_PlaylistManager.class));
    }

    @Test
    public void staleNotFoundCancelledAndNothingToExpand_1602167119() {
        branches(create(Audioplayer_1602167119_ef66401c98_PlaylistManager.class));
    }

    /**
     * Expands the current playlist from four array resources with saving on, clears it, then loads
     * the saved file back.
     */
    private void expandSaveLoad(IntentService s) {
        setCurrent(s, new Playlist("pl-1", "Sholawat"));
        handle(s, new Intent(prefix(s) + "action.EXPAND")
            .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
            .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
            .putExtra(EXTRA + "FILENAME", "playlist.json")
            .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        // One expand with saving produces two broadcasts in order, EXPANDED and then SAVED, and
        // leaves the status at SAVED.
        assertEquals(PlaylistStatus.SAVED, status(s));
        assertEquals(prefix(s) + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
        assertEquals(prefix(s) + "broadcast.PLAYLIST_SAVED", received.get(1).getAction());
        // Checks that the expanded object itself, not a copy, is the one AudioService.playlist
        // holds.
        assertSame(current(s), AudioService.playlist);

        // Clearing it first means the playlist checked below can only have come from reading
        // playlist.json.
        setCurrent(s, null);
        handle(s, loadIntent(s, "playlist.json"));
        assertEquals(PlaylistStatus.FRESH, status(s));
        Intent loaded = received.get(2);
        assertEquals(prefix(s) + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("pl-1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = current(s);
        assertEquals("Sholawat", playlist.title);
        String[] files = app.getResources().getStringArray(R.array.playlist_files);
        String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
        assertEquals(files.length, playlist.tracks.size());
        // Only the last track is compared: with five files it reads index 4 of tracks, files and
        // titles, which catches a dropped or shifted trailing entry.
        AudioItem last = playlist.tracks.get(files.length - 1);
        assertEquals(files[files.length - 1], last.file);
        assertEquals(titles[files.length - 1], last.title);
    }

    /**
     * The steps depend on their order, because old.json, saved in the STALE step, is loaded again
     * in the cancel step.
     */
    private void branches(IntentService s) {
        // NOT_FOUND: no such file
        handle(s, loadIntent(s, "missing.json"));
        assertNotLoaded(s, PlaylistStatus.NOT_FOUND);

        // STALE: the saved file is older than the max age
        setCurrent(s, new Playlist("old", "Old"));
        handle(s, new Intent(prefix(s) + "action.SAVE").putExtra(EXTRA + "FILENAME", "old.json"));
        assertEquals(PlaylistStatus.SAVED, status(s));
        // Sets the file two days back (2 * 86400000 ms), past the one-day MAX_AGE_MILLISECS sent
        // with the next load.
        app.getFileStreamPath("old.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        handle(s, loadIntent(s, "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        assertNotLoaded(s, PlaylistStatus.STALE);

        // EXPAND with no current playlist
        setCurrent(s, null);
        // An EXPAND with no extras and no current playlist has nothing to expand, so it must end
        // in the ERROR broadcast.
        handle(s, new Intent(prefix(s) + "action.EXPAND"));
        assertError(s, PlaylistStatus.ERROR_EXPANDING);

        // CANCEL through onStartCommand, then the load it overrides
        s.onStartCommand(new Intent(prefix(s) + "action.CANCEL"), 0, 1);
        handle(s, loadIntent(s, "old.json"));
        assertError(s, PlaylistStatus.CANCELLED_LOADING);
        // Current was cleared above, and the cancelled load must not have filled it in.
        assertNull(current(s));
        // and an expand after it ends cancelled, with one broadcast
        setCurrent(s, new Playlist("c", "C"));
        // Counting broadcasts shows that the cancel is still in effect for this expand: it sends
        // exactly one broadcast, the ERROR, and no EXPANDED.
        int before = received.size();
        handle(s, new Intent(prefix(s) + "action.EXPAND"));
        assertError(s, PlaylistStatus.CANCELLED_EXPANDING);
        assertEquals(before + 1, received.size());
    }

    /**
     * Checks the status, and checks that the newest broadcast is PLAYLIST_NOT_LOADED carrying that
     * status's enum name as a String extra.
     */
    private void assertNotLoaded(IntentService s, PlaylistStatus expected) {
        assertEquals(expected, status(s));
        Intent last = received.get(received.size() - 1);
        assertEquals(prefix(s) + "broadcast.PLAYLIST_NOT_LOADED", last.getAction());
        assertEquals(expected.name(), last.getStringExtra(EXTRA + "STATUS"));
    }

    /**
     * Same check as assertNotLoaded, but the newest broadcast must be the ERROR action.
     */
    private void assertError(IntentService s, PlaylistStatus expected) {
        assertEquals(expected, status(s));
        Intent last = received.get(received.size() - 1);
        assertEquals(prefix(s) + "broadcast.ERROR", last.getAction());
        assertEquals(expected.name(), last.getStringExtra(EXTRA + "STATUS"));
    }

    // The two services share no type but IntentService, so each call picks the one in hand.

    private IntentService create(Class<? extends IntentService> type) {
        // create runs only onCreate and starts no worker, so the tests call onHandleIntent
        // themselves through handle.
        return Robolectric.buildService(type).create().get();
    }

    private boolean is22(IntentService s) {
        return s instanceof Audioplayer_1602167122_e70dc2eb6d_PlaylistManager;
    }

    /** Runs the intent as the IntentService worker does, then delivers the broadcasts. */
    private void handle(IntentService s, Intent intent) {
        // The casts are needed because onHandleIntent is protected in IntentService, and through
        // the subclass type this package can call it.
        if (is22(s)) {
            ((Audioplayer_1602167122_e70dc2eb6d_PlaylistManager) s).onHandleIntent(intent);
        } else {
            ((Audioplayer_1602167119_ef66401c98_PlaylistManager) s).onHandleIntent(intent);
        }
        // LocalBroadcastManager delivers through the main looper, so until it is idled the
        // receiver has not seen this intent's broadcasts.
        ShadowLooper.idleMainLooper();
    }

    private String prefix(IntentService s) {
        return is22(s) ? Audioplayer_1602167122_e70dc2eb6d_PlaylistManager.getActionPrefix()
            : Audioplayer_1602167119_ef66401c98_PlaylistManager.getActionPrefix();
    }

    private Intent loadIntent(IntentService s, String filename) {
        // The two classes name their load factory differently, createLoadIntent and newLoadIntent,
        // but both take the context and a file name.
        return is22(s) ? Audioplayer_1602167122_e70dc2eb6d_PlaylistManager.createLoadIntent(app, filename)
            : Audioplayer_1602167119_ef66401c98_PlaylistManager.newLoadIntent(app, filename);
    }

    /**
     * Status is read from the application context, not from the service instance, so it reflects
     * whatever the last handled intent stored.
     */
    private PlaylistStatus status(IntentService s) {
        return is22(s) ? Audioplayer_1602167122_e70dc2eb6d_PlaylistManager.readStatus(app)
            : Audioplayer_1602167119_ef66401c98_PlaylistManager.readStatus(app);
    }

    private Playlist current(IntentService s) {
        return is22(s) ? Audioplayer_1602167122_e70dc2eb6d_PlaylistManager.getCurrentPlaylist()
            : Audioplayer_1602167119_ef66401c98_PlaylistManager.getCurrentPlaylist();
    }

    private void setCurrent(IntentService s, Playlist playlist) {
        if (is22(s)) {
            Audioplayer_1602167122_e70dc2eb6d_PlaylistManager.setCurrentPlaylist(playlist);
        } else {
            Audioplayer_1602167119_ef66401c98_PlaylistManager.setCurrentPlaylist(playlist);
        }
    }
}
