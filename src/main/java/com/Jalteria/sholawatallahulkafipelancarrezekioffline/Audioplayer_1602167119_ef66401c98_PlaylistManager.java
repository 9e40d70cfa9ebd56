/*
 * Runs playlist loading, expanding and saving as an IntentService, handling one queued intent at a
 * time on a worker thread and reporting each outcome through local broadcasts. Callers build
 * intents from the ACTION_ and EXTRA_ strings. onHandleIntent dispatches on the action:
 * loadPlaylist and savePlaylist do the file work through a PlaylistLoader, and expansion builds a
 * new playlist from four string-array resources with a PlaylistExpander. The loaded or expanded
 * playlist is kept in a static field that other components share. Every step writes its status to
 * a field and to shared preferences, so other components can poll it with readStatus, while a
 * cancel intent is caught in onStartCommand on the main thread, ahead of the queue.
 */
package com.Jalteria.sholawatallahulkafipelancarrezekioffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.Jalteria.sholawatallahulkafipelancarrezekioffline.Playlist.PlaylistExpander;
import com.Jalteria.sholawatallahulkafipelancarrezekioffline.Playlist.PlaylistLoader;
import com.Jalteria.sholawatallahulkafipelancarrezekioffline.Playlist.PlaylistLoader.LoadPolicy;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1602167119_ef66401c98_PlaylistManager extends IntentService {

    /**
     * Prefix for every action and broadcast string; it is also the name of the shared-preferences
     * file that holds the status.
     */
    private static final String ACTION_PREFIX =
        "com.Jalteria.sholawatallahulkafipelancarrezekioffline.Audioplayer_1602167119_ef66401c98.PlaylistManager";

    // Extras use a shorter prefix than actions and broadcasts
    private static final String EXTRA_PREFIX =
        "com.Jalteria.sholawatallahulkafipelancarrezekioffline.PlaylistManager";

    /**
     * Actions handled by onHandleIntent; ACTION_CANCEL does its work in onStartCommand instead.
     */
    static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process get them; ERROR and
     * PLAYLIST_NOT_LOADED carry EXTRA_STATUS naming the status at the time.
     */
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
        ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";

    /**
     * FILENAME and MAX_AGE_MILLISECS drive loading, and the four RES_ID ints and
     * SAVE_AFTER_EXPANDING drive expanding; PLAYLIST_ID and STATUS go out on broadcasts.
     */
    static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";

    /**
     * Key under which the status enum name is stored in shared preferences.
     */
    static final String STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance and other components can read it; it is
     * replaced on each successful load or expand, and it is the input to expand and save.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Adds the trailing dot, so the result is a prefix of every ACTION_ and BROADCAST_ string but
     * not of the EXTRA_ keys, which use a different prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, so the file is accepted however
     * old it is; without this extra, onHandleIntent would use a 24-hour default.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent =
            new Intent(Audioplayer_1602167119_ef66401c98_PlaylistManager.ACTION_LOAD, null, context,
                Audioplayer_1602167119_ef66401c98_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy read them on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistExpander playlistExpander;

    /**
     * In-memory copy of the last status passed to setStatus; broadcasts read this copy, while
     * other components read the persisted one through readStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set from the main thread by a cancel intent and not cleared within this instance, so any
     * later load or expand on the same instance ends as cancelled.
     */
    private volatile boolean cancelled;

    public Audioplayer_1602167119_ef66401c98_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audioplayer_1602167119_ef66401c98_PlaylistManager.class.getName());
    }

    /**
     * Puts in the current status name so a receiver can tell which stage ended, e.g. ERROR_SAVING
     * or CANCELLED_EXPANDING; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(Audioplayer_1602167119_ef66401c98_PlaylistManager.BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(Audioplayer_1602167119_ef66401c98_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * These read the persisted status, so any component with a ContextWrapper can use them even
     * when no service instance is running; EXPANDING counts as both loading and saving.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns a playlist only when the loader neither was cancelled nor failed and the file is
     * fresh enough. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or
     * with status still LOADING when the loader was cancelled or failed without throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Kept in the field so a cancel from onStartCommand or onDestroy can reach the running
        // loader.
        playlistLoader = new PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before loading, so the time spent loading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long ageMillisecs = (now - playlistLoader.lastModified);

                    // Example: maxAge 1000 and a file last modified 5000 ms before now gives age
                    // 5000, so the file is STALE; a negative age (modified after now) is stale
                    // too; a maxAge of 0 or less skips the test.
                    if (maxAgeMillisecs > 0
                        && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service hears of the playlist here, before onHandleIntent
                        // checks for cancellation, so it is told even when the load is then
                        // reported as cancelled.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Gives UNKNOWN when no status was ever stored; valueOf needs the stored string to match a
     * constant name exactly.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX,
            Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * commit writes synchronously; callers run on the worker thread, so the wait does not block
     * the UI.
     */
    private void putStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs =
            getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                edit.commit();
            }
        }
    }

    /**
     * A null playlist or a null or empty filename is an error before anything is written;
     * otherwise a fresh PlaylistLoader writes the file, giving SAVED and a saved broadcast, or
     * ERROR_SAVING and an error broadcast on IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        boolean error = false;

        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);
            // Replaces any loader left from a load; while the status is SAVING, onDestroy leaves
            // this loader uncancelled.
            playlistLoader = new PlaylistLoader(playlist);

            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            } else {
                return;
            }
        } else {
            error = true;
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here, so the field and the persisted copy stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(Audioplayer_1602167119_ef66401c98_PlaylistManager.STATUS, status);
    }

    /*
     * @see android.app.IntentService#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Set up here because onHandleIntent, which sends all broadcasts, only runs after
        // onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /*
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {

        // A pending or running loader gets the CANCEL policy unless a save is in progress; the
        // expander below is cancelled in every state.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.policy = LoadPolicy.CANCEL;
            }
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /*
     * @see
     * android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // IntentService can hand over a null intent, in which case nothing is done.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        String filename;

        if (Audioplayer_1602167119_ef66401c98_PlaylistManager.ACTION_LOAD.equals(action)) {

            // Set before the filename is checked, so a missing filename moves the status straight
            // to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);

            filename = intent.getStringExtra(Audioplayer_1602167119_ef66401c98_PlaylistManager.EXTRA_FILENAME);
            // The 86400000 ms (24-hour) default applies only when the extra is absent;
            // newLoadIntent always sets 0.
            long maxAgeMillisecs =
                intent.getLongExtra(
                    Audioplayer_1602167119_ef66401c98_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                    86400000L);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            // Checked after loading returns, because a cancel can arrive from the main thread at
            // any time during it; a cancelled expander left from an earlier expand on this
            // instance also ends the load as cancelled.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {

                if (playlist != null) {

                    Intent broadcast = new Intent();
                    broadcast.setAction(Audioplayer_1602167119_ef66401c98_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    // Stored before the broadcast is sent, so a receiver that calls
                    // getCurrentPlaylist gets this playlist.
                    currentPlaylist = playlist;

                    broadcast.putExtra(
                        Audioplayer_1602167119_ef66401c98_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcast.putExtra(
                        Audioplayer_1602167119_ef66401c98_PlaylistManager.EXTRA_PLAYLIST_ID,
                        playlist.id);

                    broadcastManager.sendBroadcast(broadcast);
                }
            } else {

                // Null here covers stale, not found, and loader error or failure; EXTRA_STATUS
                // tells the receiver which, e.g. STALE when the file is older than the max age.
                Intent broadcast = new Intent();
                broadcast.setAction(Audioplayer_1602167119_ef66401c98_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(
                    Audioplayer_1602167119_ef66401c98_PlaylistManager.EXTRA_STATUS,
                    status.name());
                broadcast.putExtra(
                    Audioplayer_1602167119_ef66401c98_PlaylistManager.EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(broadcast);
            }

        } else if (Audioplayer_1602167119_ef66401c98_PlaylistManager.ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            final Playlist expandedPlaylist;
            final Playlist currentPlaylist =
                Audioplayer_1602167119_ef66401c98_PlaylistManager.getCurrentPlaylist();

            // Expansion works on the playlist from the last load or expand; without one there is
            // nothing to expand.
            if (currentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Kept for the error broadcasts below, which report the id of the playlist being
            // expanded.
            final String playlistId = currentPlaylist.id;

            // Each id defaults to 0 when its extra is absent; all four are passed to
            // getStringArray below.
            final int filesResId =
                intent.getIntExtra(
                    Audioplayer_1602167119_ef66401c98_PlaylistManager.EXTRA_FILES_RES_ID, 0);
            final int titlesResId =
                intent.getIntExtra(
                    Audioplayer_1602167119_ef66401c98_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId =
                intent.getIntExtra(
                    Audioplayer_1602167119_ef66401c98_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId =
                intent.getIntExtra(
                    Audioplayer_1602167119_ef66401c98_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
            filename =
                intent.getStringExtra(Audioplayer_1602167119_ef66401c98_PlaylistManager.EXTRA_FILENAME);
            // A null filename still passes the empty test and savePlaylist then reports
            // ERROR_SAVING; an empty filename turns saving off with no error.
            final boolean saveAfterExpanding =
                (!"".equals(filename) && intent.getBooleanExtra(
                    Audioplayer_1602167119_ef66401c98_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
                    false));

            // A cancel that arrived before this point stops the expand before any resources are
            // read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);
                return;
            } else {

                if (currentPlaylist != null) {

                    Resources res = getResources();
                    if (res != null) {

                        // Stored in the field so onStartCommand and onDestroy can cancel it while
                        // it runs; the id and title come from the current playlist, and the four
                        // assignments below copy its other metadata across.
                        playlistExpander =
                            new PlaylistExpander(currentPlaylist.id, currentPlaylist.title);

                        if (playlistExpander != null) {
                            String[] fileUrls = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            playlistExpander.description = currentPlaylist.description;
                            playlistExpander.artwork = currentPlaylist.artwork;
                            playlistExpander.author = currentPlaylist.author;
                            playlistExpander.language = currentPlaylist.language;
                            // The arrays go to expand in the order file URLs, titles,
                            // descriptions, track types, and build then produces the new playlist.
                            expandedPlaylist =
                                playlistExpander
                                    .expand(fileUrls, titles, descriptions, trackTypes).build();
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                } else {
                    expandedPlaylist = null;
                }
            }

            // A cancel during expansion is reported even if build returned a playlist, and that
            // result is dropped.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expandedPlaylist != null) {

                setStatus(PlaylistStatus.EXPANDED);

                // The audio service gets the expanded playlist before the broadcast and before any
                // save.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null) {

                    Intent broadcast = new Intent();
                    broadcast.setAction(Audioplayer_1602167119_ef66401c98_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    // Replaces the shared playlist before the broadcast goes out, so receivers and
                    // the save below both see the expanded one.
                    Audioplayer_1602167119_ef66401c98_PlaylistManager.currentPlaylist =
                        expandedPlaylist;

                    broadcast.putExtra(
                        Audioplayer_1602167119_ef66401c98_PlaylistManager.EXTRA_PLAYLIST_ID,
                        expandedPlaylist.id);

                    broadcastManager.sendBroadcast(broadcast);
                }

                // A failed save here moves the status from EXPANDED to ERROR_SAVING and sends an
                // error broadcast after the expanded broadcast.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }

            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }

        } else if (Audioplayer_1602167119_ef66401c98_PlaylistManager.ACTION_SAVE.equals(action)) {

            // Saves whatever playlist was last loaded or expanded; with none, savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            filename =
                intent.getStringExtra(Audioplayer_1602167119_ef66401c98_PlaylistManager.EXTRA_FILENAME);
            savePlaylist(Audioplayer_1602167119_ef66401c98_PlaylistManager.currentPlaylist,
                filename);

        } else if (Audioplayer_1602167119_ef66401c98_PlaylistManager.ACTION_CANCEL.equals(action)) {
        }
    }

    /*
     * @see
     * android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread when an intent arrives, before the worker reaches it, so a
        // cancel takes effect at once instead of waiting behind queued work; the cancel intent is
        // still passed to super and later reaches the empty branch in onHandleIntent.
        if (intent != null) {
            if (Audioplayer_1602167119_ef66401c98_PlaylistManager.ACTION_CANCEL.equals(intent
                .getAction())) {
                // The flag covers work between steps, and the loader and expander calls stop
                // whichever ones this instance last created.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.policy = LoadPolicy.CANCEL;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Requests the service stop; onDestroy then repeats the cancellation for anything
                // still pending or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
