/*
 * Shows the current playlist as a list and drives its loading through the playlist manager
 * service. onCreate registers for the manager's local broadcasts before it starts the load.
 * NOT_LOADED leads to expandPlaylist, while LOADED or EXPANDED installs a new adapter over the
 * manager's current playlist. Tapping a row shows progress dialog 3 and starts a MediaResultTask.
 * The static helpers then work on the activity passed to them: they fill infoText, clear the task
 * field and drop the old dialog 2. At most one tag request is kept at a time.
 */
package com.Jalteria.sholawatallahulkafipelancarrezekioffline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * The player screen: lists the current playlist's tracks and shows a track's info when it is
 * tapped. On first run the playlist is expanded from the bundled string arrays and saved.
 */
public class Audioplayer_1602167122_e70dc2eb6d extends Activity {
    /**
     * Loading and the save after expansion use the same name, so what a first run saves is what
     * later runs load.
     */
    static final String PLAYLIST_FILENAME = "playlist.json";
    // the base number of columns, raised on large screens
    static final int SPAN_COUNT = 1;

    String errorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    boolean trackInfoShown;
    // dialog 2's text, composed from the info fields
    String infoText;
    /**
     * The tag request under way, or null; kept so that a new tap can cancel it.
     */
    MediaResultTask mediaResultTask;
    DetachingRecyclerView trackList;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action the filter lets through, LOADED or EXPANDED, means a playlist is
            // ready. A new adapter over its tracks replaces the old one.
            if (Audioplayer_1602167122_e70dc2eb6d_PlaylistManager.PLAYLIST_NOT_LOADED.equals(intent.getAction()))
                expandPlaylist();
            else
                trackList.setAdapter(new TrackAdapter(
                    Audioplayer_1602167122_e70dc2eb6d_PlaylistManager.getCurrentPlaylist().tracks));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trackList = new DetachingRecyclerView(this);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, SPAN_COUNT));
        setContentView(trackList);

        // Every category a broadcast carries must be in the filter, hence CATEGORY_DEFAULT.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Audioplayer_1602167122_e70dc2eb6d_PlaylistManager.PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1602167122_e70dc2eb6d_PlaylistManager.PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1602167122_e70dc2eb6d_PlaylistManager.PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // The receiver is registered before the load starts, so a quick answer is not missed.
        startService(Audioplayer_1602167122_e70dc2eb6d_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops the receiver from touching trackList after the activity is gone.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /** No saved playlist: build it from the bundled arrays and save it. */
    private void expandPlaylist() {
        // The current playlist is first set to an empty one with the bundled id and title. The
        // expand request then carries the four arrays by resource id.
        Audioplayer_1602167122_e70dc2eb6d_PlaylistManager.setCurrentPlaylist(
            new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_title)));
        Intent intent = new Intent(Audioplayer_1602167122_e70dc2eb6d_PlaylistManager.ACTION_EXPAND, null,
            this, Audioplayer_1602167122_e70dc2eb6d_PlaylistManager.class);
        intent.putExtra(Audioplayer_1602167122_e70dc2eb6d_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
        intent.putExtra(Audioplayer_1602167122_e70dc2eb6d_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
        intent.putExtra(Audioplayer_1602167122_e70dc2eb6d_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
        intent.putExtra(Audioplayer_1602167122_e70dc2eb6d_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
        // The same name onCreate loads from, so a saved expansion is found on the next launch.
        intent.putExtra(Audioplayer_1602167122_e70dc2eb6d_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(Audioplayer_1602167122_e70dc2eb6d_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    /** Reads the tapped track's tags; a tap while a request runs cancels that request. */
    void showTrackInfo(AudioItem audioItem) {
        // cancel(true) may interrupt the worker. A cancelled task's onPostExecute never runs, so
        // its listener reports nothing.
        if (mediaResultTask != null)
            mediaResultTask.cancel(true);
        showDialog(3);
        mediaResultTask = new MediaResultTask(this, new ItemResultListener(this, audioItem));
        // The file string is parsed as a Uri, so it can name a local path or a remote URL.
        mediaResultTask.execute(Uri.parse(audioItem.file));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // onCreateDialog runs only the first time an id is shown, so this title and text stay
        // fixed until dialog 2 is removed.
        if (id == 2) {
            return new AlertDialog.Builder(this)
                .setTitle(infoTitle)
                .setMessage(infoText)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        }
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            progress.setMessage(getString(R.string.getting_track_info));
            return progress;
        }
        return super.onCreateDialog(id);
    }

    /** The tags were read: show them, or the item's own info when the file has none. */
    static void onMediaResult(Audioplayer_1602167122_e70dc2eb6d owner, AudioItem audioItem, MediaResult mediaResult) {
        // onTrackInfo runs on the calling thread. The fallback is posted with runOnUiThread, which
        // runs it at once when already on the UI thread.
        if (mediaResult.trackInfo != null)
            new ItemTrackInfoListener(owner, audioItem).onTrackInfo(mediaResult.trackInfo);
        else
            owner.runOnUiThread(new ItemRunnable(owner, audioItem));
    }

    /** Composes dialog 2's text from the non-blank info fields after the title, one a line. */
    static void composeInfoText(Audioplayer_1602167122_e70dc2eb6d owner) {
        StringBuilder text = new StringBuilder();
        // Example: artist "A", album null, genre of spaces, comment "C", description "D" gives
        // "A\nC\nD". When all are blank the text is empty.
        String[] fields = { owner.infoArtist, owner.infoAlbum, owner.infoGenre, owner.infoComment, owner.infoDescription };
        for (String field : fields) {
            if (field == null || field.trim().length() == 0)
                continue;
            // A newline goes only between kept fields, never before the first or after the last.
            if (text.length() > 0)
                text.append('\n');
            text.append(field);
        }
        owner.infoText = text.toString();
    }

    /** The request is over: forget its task. */
    static void clearMediaResultTask(Audioplayer_1602167122_e70dc2eb6d owner) {
        owner.mediaResultTask = null;
    }

    /** Drops an earlier dialog 2 so that showDialog(2) builds it from the new fields. */
    static void removeInfoDialog(Audioplayer_1602167122_e70dc2eb6d owner) {
        owner.removeDialog(2);
    }

    private class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        /**
         * The list passed in, not a copy; a new playlist gets a new adapter, as the receiver does.
         */
        private final List<AudioItem> tracks;

        TrackAdapter(List<AudioItem> tracks) {
            this.tracks = tracks;
        }

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // simple_list_item_2 supplies the text1 and text2 views that bind fills.
            return new TrackHolder(LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_2, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            holder.bind(tracks.get(position));
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    /**
     * A holder is recycled across rows. bind replaces audioItem, so a click always reports the
     * track the row shows now.
     */
    private class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private AudioItem audioItem;

        TrackHolder(View itemView) {
            super(itemView);
            // Set once in the constructor, since recycled holders are rebound rather than
            // recreated.
            itemView.setOnClickListener(this);
        }

        void bind(AudioItem audioItem) {
            this.audioItem = audioItem;
            ((TextView) itemView.findViewById(android.R.id.text1)).setText(audioItem.title);
            ((TextView) itemView.findViewById(android.R.id.text2)).setText(audioItem.description);
        }

        @Override
        public void onClick(View v) {
            showTrackInfo(audioItem);
        }
    }
}
