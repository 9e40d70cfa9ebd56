/*
 * Wraps MediaMetadataRetriever in an AsyncTask for one Uri. On failure doInBackground stores the
 * message and code in fields and returns null. onPostExecute uses that null to choose between
 * onResult and onError. A source with none of the three tags still counts as a result and reaches
 * onResult with a null trackInfo.
 */
package com.Jalteria.sholawatallahulkafipelancarrezekioffline;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads a track's artist, album and genre tags off the main thread and hands the result, or the
 * error, to its listener on the main thread. A source that can't be opened gives error code -1,
 * a failure while the tags are read gives -3.
 */
class MediaResultTask extends AsyncTask<Uri, Void, MediaResult> {
    interface ResultListener {
        void onResult(MediaResult mediaResult);

        void onError(String error, int errorCode);
    }

    private final Context context;
    private final ResultListener listener;
    private String error;
    private int errorCode;

    MediaResultTask(Context context, ResultListener listener) {
        // The application context is kept, so the task does not hold the activity while it runs.
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    @Override
    protected MediaResult doInBackground(Uri... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            try {
                retriever.setDataSource(context, uris[0]);
            } catch (RuntimeException e) {
                // String.valueOf turns a null message into the text "null", so onError never
                // receives a null error.
                error = String.valueOf(e.getMessage());
                errorCode = -1;
                return null;
            }
            try {
                String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                if (artist == null && album == null && genre == null)
                    return new MediaResult(null);
                return new MediaResult(new TrackInfo(artist, album, genre));
            } catch (RuntimeException e) {
                error = String.valueOf(e.getMessage());
                errorCode = -3;
                return null;
            }
        } finally {
            // Runs on every path, the early returns included, so the retriever is always released.
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing more to free
            }
        }
    }

    @Override
    protected void onPostExecute(MediaResult mediaResult) {
        if (mediaResult != null)
            listener.onResult(mediaResult);
        else
            listener.onError(error, errorCode);
    }
}
