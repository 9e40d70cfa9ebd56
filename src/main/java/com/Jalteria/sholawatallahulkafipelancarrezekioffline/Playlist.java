/*
 * Models a playlist and offers two ways to produce one off the main thread. PlaylistLoader reads
 * and writes the JSON file, and PlaylistExpander builds tracks from parallel string arrays. Both
 * keep volatile started, running and cancelled flags so another thread can poll them. isPending is
 * true before the work starts and isRunning while it runs. A cancel is requested from outside and
 * checked between steps. load and save use the same JSON field names, so a saved playlist loads
 * back field for field.
 */
package com.Jalteria.sholawatallahulkafipelancarrezekioffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. Its file is an app-private file holding one JSON object.
 */
class Playlist {
    String id;
    String title;
    String description;
    String artwork;
    String author;
    String genre;
    String language;
    /**
     * Never null; the constructor leaves it empty and callers add to it.
     */
    List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Loads a playlist from its file, or saves one to it. One loader does one load or one save.
     */
    static class PlaylistLoader {
        enum LoadPolicy {
            DEFAULT,
            CANCEL
        }

        /** set to CANCEL from another thread to stop a load under way */
        volatile LoadPolicy policy = LoadPolicy.DEFAULT;
        /** modification time of the loaded file, in milliseconds */
        long lastModified;

        /**
         * Null until a load succeeds, unless the constructor was given one to save.
         */
        private Playlist playlist;
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean failed;
        private volatile boolean cancelled;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when the file is absent and another IOException when it
         * cannot be read. A file that does not parse makes hasFailed() true.
         */
        void load(Context context, String filename) throws IOException {
            // started and running are set before the file is opened, so a missing file still
            // leaves isPending false, and finally clears running on every path.
            started = true;
            running = true;
            try {
                StringBuilder text = new StringBuilder();
                try (Reader in = new InputStreamReader(context.openFileInput(filename),
                    StandardCharsets.UTF_8)) {
                    // Read after opening succeeds, so a missing file throws before lastModified is
                    // touched.
                    lastModified = context.getFileStreamPath(filename).lastModified();
                    char[] buffer = new char[4096];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        if (cancelRequested()) {
                            // A cancelled load returns normally and leaves playlist unchanged;
                            // only isCancelled tells it apart from success.
                            return;
                        }
                        text.append(buffer, 0, n);
                    }
                }
                try {
                    JSONObject json = new JSONObject(text.toString());
                    // id is required and throws JSONException when missing; every other field
                    // falls back to null.
                    Playlist loaded = new Playlist(json.getString("id"), json.optString("title", null));
                    loaded.description = json.optString("description", null);
                    loaded.artwork = json.optString("artwork", null);
                    loaded.author = json.optString("author", null);
                    loaded.genre = json.optString("genre", null);
                    loaded.language = json.optString("language", null);
                    JSONArray tracks = json.getJSONArray("tracks");
                    for (int i = 0; i < tracks.length(); i++) {
                        if (cancelRequested()) {
                            return;
                        }
                        JSONObject track = tracks.getJSONObject(i);
                        loaded.tracks.add(new AudioItem(track.optString("file", null),
                            track.optString("title", null), track.optString("description", null),
                            track.optString("trackType", null)));
                    }
                    // Assigned only after every track is read, so a failed or cancelled parse
                    // never exposes a half-filled playlist.
                    playlist = loaded;
                } catch (JSONException e) {
                    // Nothing is thrown for bad JSON, so a caller must check hasFailed after load
                    // returns normally.
                    failed = true;
                }
            } finally {
                running = false;
            }
        }

        private boolean cancelRequested() {
            // Holds the result of the latest check, so it turns true only once a check sees
            // CANCEL.
            cancelled = policy == LoadPolicy.CANCEL;
            return cancelled;
        }

        Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * Needs a playlist, from the constructor or an earlier load. JSON errors are rethrown as
         * IOException, so a caller handles one exception type.
         */
        void save(Context context, String filename) throws IOException {
            started = true;
            running = true;
            try {
                String text;
                try {
                    JSONObject json = new JSONObject();
                    json.put("id", playlist.id);
                    json.put("title", playlist.title);
                    // JSONObject.put with a null value removes the key, so null fields are left
                    // out and load reads them back as null.
                    json.put("description", playlist.description);
                    json.put("artwork", playlist.artwork);
                    json.put("author", playlist.author);
                    json.put("genre", playlist.genre);
                    json.put("language", playlist.language);
                    JSONArray tracks = new JSONArray();
                    for (AudioItem item : playlist.tracks) {
                        JSONObject track = new JSONObject();
                        track.put("file", item.file);
                        track.put("title", item.title);
                        track.put("description", item.description);
                        track.put("trackType", item.trackType);
                        tracks.put(track);
                    }
                    json.put("tracks", tracks);
                    text = json.toString();
                } catch (JSONException e) {
                    throw new IOException(e);
                }
                // The text is complete before the file is opened, so a JSON error never truncates
                // the existing file.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(text.getBytes(StandardCharsets.UTF_8));
                }
            } finally {
                running = false;
            }
        }

        boolean hasFailed() {
            return failed;
        }

        boolean isPending() {
            return !started;
        }

        boolean isRunning() {
            return running;
        }

        boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Builds a playlist whose tracks come from parallel arrays of files, titles, descriptions and
     * track types.
     */
    static class PlaylistExpander {
        String description;
        String artwork;
        String author;
        String genre;
        String language;

        private final String id;
        private final String title;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds one track per entry of the arrays, until cancel() is called. */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
            String[] trackTypes) {
            started = true;
            running = true;
            try {
                // titles, descriptions and trackTypes must each be at least as long as files, or
                // ArrayIndexOutOfBoundsException is thrown; extra entries are ignored. Tracks
                // added before a cancel are kept.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
                }
            } finally {
                running = false;
            }
            // Returns itself so that build can follow in one chain.
            return this;
        }

        Playlist build() {
            Playlist playlist = new Playlist(id, title);
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.author = author;
            playlist.genre = genre;
            playlist.language = language;
            // The built playlist gets its own list, so a later expand on this expander does not
            // change it.
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        void cancel() {
            // Stops a running expand only at its next step; build still works on whatever was
            // added.
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isPending() {
            return !started;
        }

        boolean isRunning() {
            return running;
        }
    }
}
