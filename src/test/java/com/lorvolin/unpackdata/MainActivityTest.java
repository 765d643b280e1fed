/*
 * Drives MainActivity under Robolectric against a local HTTP server that serves the two zip parts.
 * It checks the first-start path (download, MD5 check, unpack, keep-alive service, game start),
 * the shortcut taken when an unpacked version is already stored, the error-and-retry path, and
 * immersive mode on focus. The server, the served map and the request log are static and shared
 * across tests. serveParts reloads both parts before each test, so a test that swaps a part cannot
 * affect the next one. Progress only happens through waitFor, which steps the main looper by hand.
 */
package com.lorvolin.unpackdata;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.function.BooleanSupplier;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Serves stubs/download-server on 127.0.0.1:8089, where the shipped files_config.json points. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Maps each request path to its response body; only paths present here get a response.
     */
    private static final Map<String, byte[]> served = new HashMap<>();
    /**
     * Records every requested path in order and is cleared before each test, so the retry test can
     * see exactly which parts were fetched again.
     */
    private static final List<String> requests = new ArrayList<>();
    private static HttpServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 8089 must be free when the class starts; a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            // Sending the length up front makes the body go out with a fixed length rather than
            // chunked.
            exchange.sendResponseHeaders(200, served.get(path).length);
            exchange.getResponseBody().write(served.get(path));
            exchange.close();
        });
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void serveParts() throws Exception {
        requests.clear();
        for (String name : new String[] {"/data1.zip", "/data2.zip"}) {
            // The path is relative, so it resolves against the directory the tests run in.
            served.put(name, Files.readAllBytes(new File("stubs/download-server" + name).toPath()));
        }
    }

    @Test
    public void firstStartDownloadsVerifiesUnpacksAndOpensTheGame() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        Set<String> labels = new HashSet<>();
        waitFor(() -> {
            // Every percent/MB label pair seen while stepping is kept, so the 100% state is caught
            // even if later text replaces it.
            labels.add(text(activity, "percentText") + " " + text(activity, "mbText"));
            return text(activity, "statusText").equals("COMPLETED!");
        });
        assertTrue(labels.toString(), labels.stream().anyMatch(
                label -> label.matches("100% [0-9.]+ / [0-9.]+ MB \\([0-9.]+ MB/s\\)")));
        SharedPreferences prefs = activity.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE);
        // Each part's success is recorded separately in launcher_prefs, which is what lets a retry
        // skip finished parts.
        assertTrue(prefs.getBoolean("part_1_done", false) && prefs.getBoolean("part_2_done", false));
        assertEquals(1, prefs.getInt("unpacked_version", 0));
        File dataDir = activity.getFilesDir().getParentFile();
        assertEquals("Level two data\n", Files.readString(new File(dataDir, "gamedata/level2.txt").toPath()));
        assertTrue(new File(dataDir, "settings.txt").exists());
        // The temporary download folder must be gone once the data is unpacked.
        assertFalse(new File(activity.getFilesDir(), "temp_download").exists());
        // The keep-alive service has been started by this point; the matching stop is checked
        // below, after the activity finishes.
        assertEquals(KeepAliveService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());

        // The game is opened only after COMPLETED!, so stepping continues until the activity
        // finishes itself.
        waitFor(activity::isFinishing);
        assertEquals(KeepAliveService.class.getName(),
                shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        assertGameStarted(activity);
    }

    @Test
    public void unpackedVersionOpensTheGameAtOnce() {
        // Storing unpacked_version 1 before the activity is built means setup alone must open the
        // game, and no request may reach the server.
        markUnpacked();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertGameStarted(activity);
        assertTrue(requests.isEmpty());
    }

    @Test
    public void corruptPartShowsErrorAndRetryFetchesOnlyUnfinishedParts() throws Exception {
        // put returns the real bytes, which are restored for the retry; the replacement body fails
        // only part 2's MD5 check.
        byte[] data2 = served.put("/data2.zip", "corrupt".getBytes());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> text(activity, "statusText").equals("ERROR!"));
        assertEquals("MD5 Mismatch for part 2", text(activity, "mbText"));
        View retry = ReflectionHelpers.getField(activity, "retryButton");
        assertEquals(View.VISIBLE, retry.getVisibility());
        SharedPreferences prefs = activity.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE);
        // Part 1 passed and stays marked, while unpacked_version remains unset after the failure.
        assertTrue(prefs.getBoolean("part_1_done", false));
        assertFalse(prefs.contains("unpacked_version"));

        served.put("/data2.zip", data2);
        requests.clear();
        retry.performClick();
        waitFor(() -> text(activity, "statusText").equals("COMPLETED!"));
        // Only part 2 is fetched again, because part_1_done is already set.
        assertEquals(List.of("/data2.zip"), requests);
    }

    @Test
    public void focusHidesTheSystemBars() {
        markUnpacked();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.windowFocusChanged(true);
        // Only these three bits are compared, so any other UI flags the activity sets do not
        // matter.
        int hidden = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        assertEquals(hidden, controller.get().getWindow().getDecorView().getSystemUiVisibility() & hidden);
    }

    private static void markUnpacked() {
        RuntimeEnvironment.getApplication().getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
                .edit().putInt("unpacked_version", 1).commit();
    }

    private static void assertGameStarted(MainActivity activity) {
        // The game is the SplashActivity class, addressed inside this app's own package.
        assertEquals("com.lorvolin.unpackdata/com.epicgames.ue4.SplashActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().flattenToString());
        assertTrue(activity.isFinishing());
    }

    /**
     * Reads a TextView field by name through reflection and returns its current text.
     */
    private static String text(MainActivity activity, String name) {
        return ((TextView) ReflectionHelpers.getField(activity, name)).getText().toString();
    }

    /** Runs the main looper one task at a time, as the host would, until done holds; 20 s at the most. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Each call gets its own 20 000 ms deadline, checked before every step.
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(1);
        }
    }
}
