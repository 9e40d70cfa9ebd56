/*
 * Runs the main track-list screen under Robolectric with the real playlist service, checking
 * first-run expansion, reuse of the saved playlist, the tag dialog shown on a tap, grid columns
 * and teardown. start() builds the screen, then drains every service start it queued, running each
 * through the playlist service's onHandleIntent and idling the main looper so results reach the
 * screen before the next start. actions collects the last segment of each started action, so a
 * test can see whether the playlist was only loaded or also expanded.
 */
package com.Jalteria.sholawatallahulkafipelancarrezekioffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1602167122_e70dc2eb6dTest {
    /**
     * The tests key fake metadata by this prefix plus a raw name, so it must match the URI the
     * screen hands to MediaMetadataRetriever.
     */
    private static final String RAW = "android.resource://com.Jalteria.sholawatallahulkafipelancarrezekioffline/raw/";
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Audioplayer_1602167122_e70dc2eb6d> controller;
    private final List<String> actions = new ArrayList<>();

    /** Starts the screen and runs each service it starts through the real playlist service. */
    private Audioplayer_1602167122_e70dc2eb6d start() {
        controller = Robolectric.buildActivity(Audioplayer_1602167122_e70dc2eb6d.class).setup();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // The greedy pattern strips everything up to the last dot, so an action ending in
            // .LOAD is kept as LOAD.
            actions.add(intent.getAction().replaceAll(".*\\.", ""));
            Robolectric.buildService(Audioplayer_1602167122_e70dc2eb6d_PlaylistManager.class, intent)
                .create().get().onHandleIntent(intent);
            // Idles before taking the next start, so a start triggered by these results is picked
            // up by the same loop.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return controller.get();
    }

    private String text(View item, int id) {
        return ((TextView) item.findViewById(id)).getText().toString();
    }

    /** Taps a track and lets its tag request finish. */
    private void tap(Audioplayer_1602167122_e70dc2eb6d a, int position) throws Exception {
        // The click shows a progress dialog at once and hands the tag read to mediaResultTask;
        // get() waits for it, and idling delivers its result to the screen.
        a.trackList.findViewHolderForAdapterPosition(position).itemView.performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        a.mediaResultTask.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertInfoDialog(String title, String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void firstRunExpandsBundledTracksAndListsThem() throws Exception {
        Audioplayer_1602167122_e70dc2eb6d a = start();
        // On a first run, a load is followed by an expansion of the bundled tracks, and the
        // playlist file exists afterwards.
        assertEquals(Arrays.asList("LOAD", "EXPAND"), actions);
        assertTrue(app.getFileStreamPath(Audioplayer_1602167122_e70dc2eb6d.PLAYLIST_FILENAME).exists());
        assertEquals(3, a.trackList.getAdapter().getItemCount());
        View first = a.trackList.getLayoutManager().findViewByPosition(0);
        assertEquals("Morning", text(first, android.R.id.text1));
        assertEquals("A quiet first track", text(first, android.R.id.text2));
        // A normal-size screen uses the base SPAN_COUNT columns.
        assertEquals(Audioplayer_1602167122_e70dc2eb6d.SPAN_COUNT,
            ((GridLayoutManager) a.trackList.getLayoutManager()).getSpanCount());

        // Draws the whole window into a bitmap and writes it to target/screen.png; native graphics
        // mode gives the drawing real pixels.
        View decor = a.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // the saved playlist is loaded on the next start, with no expanding
        controller.pause().stop().destroy();
        actions.clear();
        a = start();
        assertEquals(Arrays.asList("LOAD"), actions);
        assertEquals(3, a.trackList.getAdapter().getItemCount());
    }

    @Test
    public void tappingATrackShowsItsInfo() throws Exception {
        Audioplayer_1602167122_e70dc2eb6d a = start();
        // track_one gets three tags and track_three an open failure; track_two gets nothing, so it
        // has no tags.
        DataSource tagged = DataSource.toDataSource(app, Uri.parse(RAW + "track_one"));
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Someone");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First Album");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_GENRE, "Quiet");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(app, Uri.parse(RAW + "track_three")),
            new IllegalArgumentException("cannot open"));

        tap(a, 0);
        // The message joins artist, album, genre and the item's description, one per line.
        assertInfoDialog("Morning", "Someone\nFirst Album\nQuiet\nA quiet first track");
        // The task is cleared once its result is handled, and trackInfoShown records that a dialog
        // went up.
        assertNull(a.mediaResultTask);
        assertTrue(a.trackInfoShown);

        // no tags: the item's own title and description, in a new dialog 2
        AlertDialog earlier = ShadowAlertDialog.getLatestAlertDialog();
        tap(a, 1);
        assertInfoDialog("Afternoon", "A quiet second track");
        // Each tap builds a new dialog instead of reusing the earlier one.
        assertFalse(earlier == ShadowAlertDialog.getLatestAlertDialog());

        // a source that can't be opened: dialog 3 is removed (Robolectric's removeDialog only
        // forgets it) and the toast shows
        tap(a, 2);
        // The exception's own message is kept in errorMessage.
        assertEquals("cannot open", a.errorMessage);
        assertNull(shadowOf(a).getDialogById(3));
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void largeScreenGetsMoreColumns() {
        Audioplayer_1602167122_e70dc2eb6d a = start();
        int spans = ((GridLayoutManager) a.trackList.getLayoutManager()).getSpanCount();
        assertTrue(spans > Audioplayer_1602167122_e70dc2eb6d.SPAN_COUNT);
        // attached again, the list keeps its count
        ViewGroup parent = (ViewGroup) a.trackList.getParent();
        parent.removeView(a.trackList);
        parent.addView(a.trackList);
        assertEquals(spans, ((GridLayoutManager) a.trackList.getLayoutManager()).getSpanCount());
    }

    @Test
    public void destroyedScreenLetsGoOfTheAdapter() {
        Audioplayer_1602167122_e70dc2eb6d a = start();
        assertNotNull(a.trackList.getAdapter());
        controller.pause().stop().destroy();
        // Destroying the screen detaches the adapter, so trackList no longer holds it.
        assertNull(a.trackList.getAdapter());
    }
}
