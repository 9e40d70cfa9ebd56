/*
 * Tests FileDownloader against a local HTTP server, and also serves other tests as a helper
 * through its prefixes, broadcast recorder and handle(). handle() runs an IntentService request on
 * the test thread and then idles the main looper, so broadcasts posted by the request arrive
 * before the asserts. The cancel test instead starts the real service on its own thread and polls
 * with until(). Every broadcast a test registered for is appended to got in arrival order, and
 * actions() trims each one to its last segment.
 */
package com.Jalteria.sholawatallahulkafipelancarrezekioffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    static final String P = "com.Jalteria.sholawatallahulkafipelancarrezekioffline.";
    static final String FD = P + "FileDownloader.broadcast.";
    /**
     * A 300000-byte body, filled with 7 in setUp; the server always sends it whole, with a first
     * chunk of 1000 bytes.
     */
    static final byte[] BODY = new byte[300000];
    /**
     * Static and counted down only once, so after the cancel test releases it, later slow requests
     * no longer pause.
     */
    static final CountDownLatch release = new CountDownLatch(1);

    final Context app = RuntimeEnvironment.getApplication();
    final List<Intent> got = new ArrayList<>();
    HttpServer server;
    String base;

    // a fresh LocalBroadcastManager per test, and a server on 127.0.0.1: *.html is text/html,
    // missing.* is 404, slow.* pauses after its first bytes until release
    @Before
    public void setUp() throws Exception {
        // Clears the LocalBroadcastManager singleton through reflection, so receivers from an
        // earlier test go with the old instance.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Arrays.fill(BODY, (byte) 7);
        // Port 0 lets the system pick a free port, and base is built from it after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The full body is sent even with a 404, so the error the test checks comes from the
            // status code.
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The flush makes exactly 1000 bytes visible to the client before a slow request
                // waits, for up to 10 seconds.
                out.write(BODY, 0, 1000);
                out.flush();
                if (path.contains("slow"))
                    release.await(10, TimeUnit.SECONDS);
                out.write(BODY, 1000, BODY.length - 1000);
            } catch (Exception ignored) {
            }
        });
        // A cached pool, so a paused slow response does not block other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        server.stop(0);
        ((ExecutorService) server.getExecutor()).shutdownNow();
    }

    // records the given broadcasts in got
    void record(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        // A filter must hold every category an intent carries, so this lets broadcasts with the
        // default category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
    }

    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : got)
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        return actions;
    }

    // runs a started IntentService's request as its worker thread would, then the posted broadcasts
    static void handle(Intent intent) throws Exception {
        // getDeclaredMethod only finds methods the component class declares itself; onHandleIntent
        // is made accessible and called on a freshly created instance.
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        Method onHandleIntent = type.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(Robolectric.buildService(type.asSubclass(android.app.Service.class), intent).create().get(), intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * FROM_URI is resolved against the server base, and TO_PATH may be a folder, a file or null.
     */
    Intent download(String name, String toPath) {
        return new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", base + name)
            .putExtra(P + "extra.TO_PATH", toPath);
    }

    @Test
    public void downloadsIntoAFolderUnderTheNameFromTheUrl() throws Exception {
        record(FD + "DOWNLOADING", FD + "PROGRESS", FD + "DOWNLOADED");
        // The target is a folder, so the file takes its name from the URL's last segment.
        handle(download("track.mp3", app.getFilesDir().getPath()));

        File file = new File(app.getFilesDir(), "track.mp3");
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        List<String> actions = actions();
        assertEquals("DOWNLOADING", actions.get(0));
        assertEquals("DOWNLOADED", actions.get(actions.size() - 1));
        // The last broadcast carries the final file path, and the one before it is PROGRESS at
        // 300000 of 300000 bytes.
        assertEquals(file.getPath(), got.get(actions.size() - 1).getStringExtra(P + "extra.TO_PATH"));
        Intent progress = got.get(actions.size() - 2);
        assertEquals("PROGRESS", actions.get(actions.size() - 2));
        assertEquals(BODY.length, progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(BODY.length, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
    }

    @Test
    public void keepsOrRefusesAsAsked() throws Exception {
        record(FD + "DOWNLOADED", FD + "ERROR");
        File kept = new File(app.getFilesDir(), "kept.mp3");
        Files.write(kept.toPath(), new byte[] {1});
        // With OVERWRITE false and an existing target, its single byte is kept and DOWNLOADED is
        // still reported.
        handle(download("kept.mp3", kept.getPath()).putExtra(P + "extra.OVERWRITE", false));
        assertArrayEquals(new byte[] {1}, Files.readAllBytes(kept.toPath()));

        File page = new File(app.getFilesDir(), "page.html");
        ArrayList<String> unacceptable = new ArrayList<>(Arrays.asList("text/html"));
        // The server sends text/html for .html, which is in the refused list, so no file is
        // written.
        handle(download("page.html", page.getPath()).putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", unacceptable));
        handle(download("missing.mp3", new File(app.getFilesDir(), "missing.mp3").getPath()));
        // a cancel that matched no download reaches the worker and does nothing there
        handle(new Intent(app, FileDownloader.class).setAction(P + "FileDownloader.action.CANCEL").putExtra(P + "extra.FROM_URI", base + "other.mp3"));
        // A null target is refused with the invalid parameters message.
        handle(download("track.mp3", null));

        // In order: kept, page, missing, then the null target.
        assertEquals(Arrays.asList("DOWNLOADED", "ERROR", "ERROR", "ERROR"), actions());
        assertEquals("Unacceptable content-type.", got.get(1).getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertFalse(page.exists());
        assertTrue(got.get(2).getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertEquals("Invalid parameters", got.get(3).getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void cancelStopsTheDownloadOfItsUri() throws Exception {
        record(FD + "PROGRESS", FD + "DOWNLOADED", FD + "CANCELLED");
        File file = new File(app.getFilesDir(), "slow.mp3");
        // the download runs on the service's own worker thread; wait until it has read the first bytes
        ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class,
            download("slow.mp3", file.getPath()).putExtra(P + "extra.TIMESTAMP", 200L)).create().startCommand(0, 1);
        // Waits until the last progress broadcast reports exactly the 1000 bytes written before
        // the server pauses.
        assertTrue(until(() -> got.size() > 0 && got.get(got.size() - 1).getLongExtra(P + "extra.PROGRESS_BYTES", 0) == 1000));
        got.clear();

        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL").putExtra(P + "extra.FROM_URI", base + "slow.mp3");
        controller.withIntent(new Intent(cancel).putExtra(P + "extra.TIMESTAMP", 100L)).startCommand(0, 2);
        controller.withIntent(new Intent(cancel).putExtra(P + "extra.TIMESTAMP", 300L)).startCommand(0, 3);
        shadowOf(Looper.getMainLooper()).idle();
        // Two cancels are sent, yet only one CANCELLED arrives while the download is stuck.
        assertEquals(Arrays.asList("CANCELLED"), actions());

        // stopSelf ends the service, as the system would; the download stops at its next chunk
        controller.destroy();
        // Releasing the server lets the worker read on; the second CANCELLED arrives and no file
        // is left behind.
        release.countDown();
        assertTrue(until(() -> got.size() == 2));
        assertEquals(Arrays.asList("CANCELLED", "CANCELLED"), actions());
        assertFalse(file.exists());
    }

    /**
     * Polls every 20 ms up to 500 times, about 10 seconds, idling the main looper each time so
     * posted broadcasts land, and returns the final check.
     */
    static boolean until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return done.getAsBoolean();
    }
}
