/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * results through local broadcasts. Each request sets a PlaylistStatus that is kept both in a
 * field and in private shared preferences, so static helpers can report progress from any context.
 * A load reads a file and drops it as stale when it is older than the requested maximum age. On
 * success the loaded playlist becomes the shared current playlist and AudioService is notified. An
 * expand builds a new playlist from the current one plus string-array resource templates, replaces
 * the current playlist and may then save it; a save writes the current playlist to a file. Cancel
 * requests are acted on when they arrive rather than waiting in the queue behind running work.
 */
package com.Jalteria.sholawatallahulkafipelancarrezekioffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1602167122_e70dc2eb6d_PlaylistManager extends IntentService
{
  private static final String ACTION_PREFIX = "com.Jalteria.sholawatallahulkafipelancarrezekioffline.Audioplayer_1602167122_e70dc2eb6d.PlaylistManager.";
  // extras use a shorter prefix than actions and broadcasts
  private static final String EXTRA_PREFIX = "com.Jalteria.sholawatallahulkafipelancarrezekioffline.PlaylistManager.";
  /** actions handled by the PlaylistManager */
  public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

  /**
   * The preferences file name is the action prefix without its trailing dot, so
   * "...Audioplayer_1602167122_e70dc2eb6d.PlaylistManager." becomes
   * "...Audioplayer_1602167122_e70dc2eb6d.PlaylistManager".
   */
  private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
  /**
   * setStatus stores the status enum name under this key, and readStatus reads the same key.
   */
  static final String PREF_STATUS = "STATUS";
  /** extras handled by the PlaylistManager */
  public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
  public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
  static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
  static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
  static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
  /** broadcasts sent by the PlaylistManager */
  public static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  public static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";

  /**
   * Each load or save replaces this, and onStartCommand and onDestroy read it on the main thread,
   * so it is volatile.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * The last status set on this instance. broadcastError and the not-loaded broadcast copy its
   * name into EXTRA_STATUS, so it must be set before they run.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Only a CANCEL request sets this, on the main thread; the worker checks it after loading and
   * before expanding.
   */
  private volatile boolean cancelled;
  // keep track of the current playlist
  private static Playlist currentPlaylist;

  /**
   * Obtained in onCreate; every broadcast stays local to the app process.
   */
  private LocalBroadcastManager broadcastManager;


  public Audioplayer_1602167122_e70dc2eb6d_PlaylistManager()
  {
    super(Audioplayer_1602167122_e70dc2eb6d_PlaylistManager.class.getSimpleName());
  }

  // LOAD intent
  static Intent createLoadIntent(Context context, String filename)
  {
    // Targets this service explicitly and carries only the file name and a zero maximum age, which
    // loadPlaylist treats as no age limit.
    Intent intent = new Intent(Audioplayer_1602167122_e70dc2eb6d_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1602167122_e70dc2eb6d_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // by default no maximum age
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns the playlist only when loading succeeds and, with a positive maximum age, the file is
   * no older than that age. Otherwise it returns null with status STALE, NOT_FOUND or
   * ERROR_LOADING, or leaves the status the caller set when the loader was cancelled or failed.
   */
  private Playlist loadPlaylist(String filename, long maxPlaylistAgeInMillisecs)
  {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null)
    {
      PlaylistStatus errorStatus = null;

      try
      {
        // The timestamp is taken before loading, so the age is measured from when the request
        // started.
        long nowInMillisecs = System.currentTimeMillis();
        loader.load(this, filename);

        if (!loader.isCancelled() && !loader.hasFailed())
        {
          long lastModifiedInMillisecs = loader.lastModified;
          // Example: max 60000, now 100000 and lastModified 70000 give age 30000, which is fresh.
          // lastModified 30000 gives 70000, which is stale. lastModified 120000 gives a negative
          // age, also stale. A max of zero or less forces age 0 and skips the check.
          long playlistAgeInMillisecs = (maxPlaylistAgeInMillisecs > 0) ? (nowInMillisecs - lastModifiedInMillisecs) : 0;
          if (maxPlaylistAgeInMillisecs <= 0 || (playlistAgeInMillisecs >= 0 && playlistAgeInMillisecs <= maxPlaylistAgeInMillisecs))
          {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // notify the AudioService
            AudioService.onPlaylistLoaded(playlist);
          }
          else
          {
            // the playlist is stale
            setStatus(PlaylistStatus.STALE);
            playlist = null;
          }
        }
      }
      catch (FileNotFoundException ex)
      {
        // A missing file is reported without a stack trace. This catch must come before the
        // IOException one because FileNotFoundException is a subclass of it.
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException ex)
      {
        ex.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      // The status is set once, after both catches, so both error paths end the same way.
      if (errorStatus != null)
      {
        setStatus(errorStatus);
      }
    }
    return playlist;
  }

  /**
   * Reads the persisted status so any context can query it, and returns UNKNOWN when nothing has
   * been stored. The stored string must be a PlaylistStatus constant name, as putStatusPref writes
   * it, because valueOf accepts nothing else.
   */
  static PlaylistStatus readStatus(ContextWrapper cw)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(PREF_STATUS))
      status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  public static String getActionPrefix()
  {
    return ACTION_PREFIX;
  }

  static void setCurrentPlaylist(Playlist list)
  {
    currentPlaylist = list;
  }

  // SAVE intent
  private void save(Playlist playlist, String filename)
  {
    // Null or empty input ends as ERROR_SAVING with an error broadcast, which carries the file
    // name when there is one.
    if (playlist == null || filename == null || "".equals(filename))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else
    {
      // SAVING is set before writing, so onDestroy leaves this loader running and
      // isSavingOrExpanding reports true in the meantime.
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null)
      {
        try
        {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastSaved(filename);
        }
        catch (IOException ioex)
        {
          ioex.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }

  /**
   * Updates the field and the preference together. The field feeds broadcasts from this instance,
   * and the preference feeds the static status queries.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    putStatusPref(Audioplayer_1602167122_e70dc2eb6d_PlaylistManager.PREF_STATUS, status);
  }

  private void broadcastSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction(Audioplayer_1602167122_e70dc2eb6d_PlaylistManager.PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(Audioplayer_1602167122_e70dc2eb6d_PlaylistManager.EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void putStatusPref(String pref, PlaylistStatus st)
  {
    SharedPreferences prefs = getSharedPreferences(Audioplayer_1602167122_e70dc2eb6d_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(pref, st.name());
        // commit writes synchronously, so the status is stored before the worker moves on to the
        // next step or broadcast.
        editor.commit();
      }
    }
  }

  /**
   * Sends ERROR with the current status name, so setStatus must run first. The file name and
   * playlist id extras are added only when they are non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      intent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper cw)
  {
    return Audioplayer_1602167122_e70dc2eb6d_PlaylistManager.readStatus(cw) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper cw)
  {
    PlaylistStatus status = Audioplayer_1602167122_e70dc2eb6d_PlaylistManager.readStatus(cw);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper cw)
  {
    PlaylistStatus status = Audioplayer_1602167122_e70dc2eb6d_PlaylistManager.readStatus(cw);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Set up before any intent is handled, because every handler may broadcast.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // stop loading, but don't cancel the loader while saving
    if (status != PlaylistStatus.SAVING)
    {
      // A running or pending load is stopped by switching its policy, not by calling a cancel
      // method.
      if (loader != null && (loader.isRunning() || loader.isPending()))
        loader.policy = Playlist.PlaylistLoader.LoadPolicy.CANCEL;
    }
    // stop expanding
    if (expander != null && (expander.isRunning() || expander.isPending()))
      expander.cancel();
    super.onDestroy();
  }

  // CANCEL stops any running load or expand and the service itself
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // This runs on the main thread when the intent arrives, before it is queued. A CANCEL
    // therefore reaches a running load or expand right away instead of waiting its turn.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
    {
      cancelled = true;
      if (loader != null) loader.policy = Playlist.PlaylistLoader.LoadPolicy.CANCEL;
      if (expander != null) expander.cancel();
      // stopSelf leads to onDestroy, which again stops any loader or expander still running or
      // pending.
      stopSelf();
    }
    // The CANCEL intent is still passed on and queued, and its branch in onHandleIntent does
    // nothing.
    return super.onStartCommand(intent, flags, startId);
  }
  
  

  /**
   * Runs on the worker thread, one intent at a time in arrival order, so a SAVE sent after an
   * EXPAND sees the expanded playlist.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();

      // LOAD
      if (ACTION_LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Without the extra, the maximum age falls back to 86400000 ms, which is 24 hours. Intents
        // from createLoadIntent always carry 0, which means no limit.
        long maxPlaylistAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

        if (filename == null || "".equals(filename))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else
        {
          Playlist plist = loadPlaylist(filename, maxPlaylistAgeInMillisecs);
          // A cancel seen by this instance, the loader or an earlier expander counts as an abort,
          // even when a playlist was returned.
          boolean abort = cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled());
          if (abort)
          {
            // aborted
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (plist == null)
          {
            // broadcast a notification with the status if the playlist could not be loaded
            Intent pnl = new Intent();
            // The status extra tells receivers why nothing was loaded, for example STALE or
            // NOT_FOUND.
            pnl.setAction(PLAYLIST_NOT_LOADED);
            pnl.addCategory(Intent.CATEGORY_DEFAULT);
            pnl.putExtra(EXTRA_STATUS, status.name());
            pnl.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(pnl);
          }
          else
          {
            if (plist != null)
            {
              // broadcast a notification
              Intent pcl = new Intent();
              pcl.setAction(PLAYLIST_LOADED);
              pcl.addCategory(Intent.CATEGORY_DEFAULT);
              // The loaded playlist becomes the shared current playlist that later EXPAND and SAVE
              // requests use.
              currentPlaylist = plist;
              pcl.putExtra(EXTRA_FILENAME, filename);
              pcl.putExtra(EXTRA_PLAYLIST_ID, plist.id);
              broadcastManager.sendBroadcast(pcl);
            }
          }
        }
      }
      // LOAD

      // EXPAND
      else if (ACTION_EXPAND.equals(action))
      {
        // Expanding works on the shared current playlist; without one the request fails at once
        // with ERROR_EXPANDING.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist plist = currentPlaylist;
        if (plist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
        else
        {
          String playlistId = plist.id;
          int templateFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int templateTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int templateDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int templateTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty file name turns saving off whatever the extra says. A null name passes this
          // test, and save then rejects it with ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          Playlist expandedPlaylist = null;
          // Checked once before expanding. A cancel that arrives during expansion reaches the
          // expander instead and is caught below.
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, plist.id);
            return;
          }
          else if (plist != null)
          {
            Resources rsrc = getResources();
            if (rsrc != null)
            {
              // The expander starts from the current playlist's id, title and metadata, and fills
              // in tracks from four string-array resources named by the intent extras.
              expander = new Playlist.PlaylistExpander(plist.id, plist.title);
              if (expander != null)
              {
                String[] filesTemplate = rsrc.getStringArray(templateFilesResId);
                String[] titlesTemplate = rsrc.getStringArray(templateTitlesResId);
                String[] descriptionsTemplate = rsrc.getStringArray(templateDescriptionsResId);
                String[] trackTypesTemplate = rsrc.getStringArray(templateTrackTypesResId);
                expander.description = plist.description;
                expander.artwork = plist.artwork;
                expander.author = plist.author;
                expander.genre = plist.genre;
                expandedPlaylist = expander.expand(filesTemplate, titlesTemplate, descriptionsTemplate, trackTypesTemplate).build();
              }
            }
          }
          // Only the expander's own cancel flag is checked here, because a cancel that came before
          // expanding was handled by the early return.
          boolean abort = expander != null && expander.isCancelled();
          if (abort)
          {
            // aborted
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, plist.id);
          }
          else if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);

            // notify the AudioService
            AudioService.onPlaylistExpanded(expandedPlaylist);

            if (expandedPlaylist != null)
            {
              // broadcast a notification
              Intent pel = new Intent();
              pel.setAction(PLAYLIST_EXPANDED);
              pel.addCategory(Intent.CATEGORY_DEFAULT);
              // The current playlist is replaced before the optional save, so a later SAVE request
              // also writes the expanded version.
              currentPlaylist = expandedPlaylist;
              pel.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              broadcastManager.sendBroadcast(pel);
            }

            // save the expanded playlist AFTER expanding it
            if (saveAfterExpanding)
              save(expandedPlaylist, filename);
          }
          else
          {
            // Reached when resources were unavailable or the expander built no playlist. The error
            // carries the id read before expanding.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
      }
      // EXPAND

      // SAVE
      else if (ACTION_SAVE.equals(action))
      {
        // SAVING is set here and again inside save. A null current playlist or file name ends as
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        Playlist playlist = currentPlaylist;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // save the current playlist
        save(playlist, filename);
      }
      // SAVE

      // CANCEL intent is handled in onStartCommand
      else if (ACTION_CANCEL.equals(action))
      {
      }
    }
  }
}
