/*
 * Tests MainActivity's download manager through the OrbitNative bridge, using a loopback HTTP
 * server whose paths each act in a fixed way: the full video, a tiny body, a redirect, a 404 until
 * switched, a single 503, and a slow 2 MB stream. Each test starts an activity and calls dl*
 * bridge methods through MainActivityTest.call. It then polls the dlList JSON with await, which
 * idles the main looper between polls, until an item reaches the wanted state. The fields missing
 * and busy let a test change how /later and /busy answer while the server runs. The server and its
 * pool are rebuilt for every test.
 */
package app.orbit.tv;

import static app.orbit.tv.MainActivityTest.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    /**
     * Each byte is (i * 31) cut to a byte, so the content never repeats in short runs and
     * assertArrayEquals catches a shifted or truncated copy; for example i = 9 gives 279, which is
     * stored as 23.
     */
    private static final byte[] VIDEO = new byte[150000];
    static { for (int i = 0; i < VIDEO.length; i++) VIDEO[i] = (byte) (i * 31); }

    private HttpServer server;
    private ExecutorService pool;
    private String base;
    /**
     * The server's pool threads read this field while the test thread writes it, hence volatile;
     * while it is true, /later answers 404.
     */
    private volatile boolean missing = true;
    /**
     * getAndSet(false) means only the first request to /busy gets a 503, and every later one gets
     * the video.
     */
    private final AtomicBoolean busy = new AtomicBoolean(true);

    @Before public void serve() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base once the server
        // has started; a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool runs each exchange on its own thread, so a /slow response that is still
        // streaming does not hold up the other paths.
        pool = Executors.newCachedThreadPool();
        server.setExecutor(pool);
        // Giving the exact length sends a fixed Content-Length of 150000, which the download
        // reports as "total".
        server.createContext("/v", x -> { x.sendResponseHeaders(200, VIDEO.length); x.getResponseBody().write(VIDEO); x.close(); });
        // A thousand zero bytes: a recording of this ends with "No video received", while a VOD
        // download of it is accepted.
        server.createContext("/small", x -> { x.sendResponseHeaders(200, 1000); x.getResponseBody().write(new byte[1000]); x.close(); });
        // The relative Location "v" resolves against /moved to /v; a length of -1 means the
        // response has no body.
        server.createContext("/moved", x -> { x.getResponseHeaders().set("Location", "v"); x.sendResponseHeaders(302, -1); x.close(); });
        server.createContext("/later", x -> {
            if (missing) x.sendResponseHeaders(404, -1);
            else { x.sendResponseHeaders(200, VIDEO.length); x.getResponseBody().write(VIDEO); }
            x.close();
        });
        server.createContext("/busy", x -> {
            if (busy.getAndSet(false)) x.sendResponseHeaders(503, -1);
            else { x.sendResponseHeaders(200, VIDEO.length); x.getResponseBody().write(VIDEO); }
            x.close();
        });
        // 2 MB at 400 kB/s
        server.createContext("/slow", x -> {
            // Declares 100 × 20000 = 2,000,000 bytes up front, so the client expects the whole
            // body even when it is stopped early.
            x.sendResponseHeaders(200, 100 * 20000);
            try (OutputStream out = x.getResponseBody()) {
                // Each chunk is flushed and then followed by a 50 ms pause, so a full transfer
                // takes about 5 s, long enough for tests to see it downloading and to stop it
                // midway.
                for (int i = 0; i < 100; i++) { out.write(new byte[20000]); out.flush(); Thread.sleep(50); }
            } catch (Exception e) { /* the app hung up */ }
            x.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * stop(0) does not wait for open exchanges; shutdownNow interrupts pool threads, which ends a
     * /slow loop still sleeping.
     */
    @After public void stop() { server.stop(0); pool.shutdownNow(); }

    private boolean start(MainActivity a, String id, String path, String more) throws Exception {
        return (Boolean) call(a, "dlStart", "{\"id\":\"" + id + "\",\"url\":\"" + base + path + "\"" + more + "}");
    }

    /**
     * Parses dlList's JSON array on each call and returns the first entry whose id matches, or
     * null when there is none, which is how deletion is checked.
     */
    private static JSONObject item(MainActivity a, String id) throws Exception {
        JSONArray list = new JSONArray((String) call(a, "dlList"));
        for (int i = 0; i < list.length(); i++) {
            if (id.equals(list.getJSONObject(i).getString("id"))) return list.getJSONObject(i);
        }
        return null;
    }

    private static JSONObject await(MainActivity a, String id, String state) throws Exception {
        // Up to 300 rounds 50 ms apart, about 15 s, before giving up.
        for (int i = 0; i < 300; i++) {
            // Idling the main looper runs whatever the app posted to it, so state changes it
            // applies there become visible to dlList.
            shadowOf(Looper.getMainLooper()).idle();
            JSONObject j = item(a, id);
            if (j != null && state.equals(j.getString("state"))) return j;
            Thread.sleep(50);
        }
        // fail throws, so the return below only satisfies the compiler; the message carries the
        // item's last JSON, or null if it vanished.
        fail(id + " never became " + state + ": " + item(a, id));
        return null;
    }

    /** The downloads job: a VOD lands in the downloads folder, listed with its path, and the page is told. */
    @Test public void vodDownloadsToTheFolder() throws Exception {
        MainActivity a = MainActivityTest.start(true);
        assertTrue(start(a, "film", "/v", ""));
        JSONObject done = await(a, "film", "done");
        File f = new File(done.getString("path"));
        // With no ext given, the file is named after the id with .mp4.
        assertEquals("film.mp4", f.getName());
        assertArrayEquals(VIDEO, Files.readAllBytes(f.toPath()));
        assertEquals(VIDEO.length, done.getLong("total"));
        // Completion is also pushed to the page through an evaluated OrbitDownloadsChanged() call.
        assertTrue(MainActivityTest.awaitJs(a, "OrbitDownloadsChanged").contains("OrbitDownloadsChanged()"));
    }

    @Test public void vodsQueueWhileRecordingsRunBeside() throws Exception {
        MainActivity a = MainActivityTest.start(true);
        // v1 streams slowly and takes the VOD slot, so v2 must wait; the two "rec" jobs start
        // beside it instead of queueing.
        assertTrue(start(a, "v1", "/slow", ""));
        assertTrue(start(a, "v2", "/v", ""));
        // maxSec 1 ends the recording after about a second of a 400 kB/s stream, which is why its
        // byte count is checked to fall between 100000 and 2000000.
        assertTrue(start(a, "r1", "/slow", ",\"kind\":\"rec\",\"maxSec\":1"));
        assertTrue(start(a, "r2", "/small", ",\"kind\":\"rec\""));
        assertEquals("queued", item(a, "v2").getString("state"));
        assertEquals("recording", item(a, "r1").getString("state"));
        assertEquals("No video received", await(a, "r2", "error").getString("err"));
        JSONObject r1 = await(a, "r1", "done");
        assertTrue(r1.getLong("bytes") > 100000 && r1.getLong("bytes") < 2000000);
        // v1 is still running after r1 has finished, so v2 stays queued: recordings end without
        // freeing or taking a VOD slot.
        assertEquals("downloading", item(a, "v1").getString("state"));
        assertEquals("queued", item(a, "v2").getString("state"));

        // Stopping v1 ends it as an error, "Download stopped", and frees the slot, which lets v2
        // run to completion.
        call(a, "dlStop", "v1");
        assertEquals("Download stopped", await(a, "v1", "error").getString("err"));
        await(a, "v2", "done");
    }

    @Test public void redirectsRetriesNotFoundAndRefusals() throws Exception {
        MainActivity a = MainActivityTest.start(true);
        assertTrue(start(a, "moved", "/moved", ""));
        assertArrayEquals(VIDEO, Files.readAllBytes(new File(await(a, "moved", "done").getString("path")).toPath()));

        assertTrue(start(a, "later", "/later", ""));
        assertEquals("Server error 404", await(a, "later", "error").getString("err"));
        // Switching the server on and then calling dlRetry reuses the same id, so the failed entry
        // itself turns done.
        missing = false;
        call(a, "dlRetry", "later");
        await(a, "later", "done");
        assertTrue(start(a, "busy", "/busy", ""));          // a 503 is tried again after 5 s
        await(a, "busy", "done");

        // A job with no url is refused, as is an id holding a path step.
        assertFalse((Boolean) call(a, "dlStart", "{\"id\":\"nourl\"}"));
        assertFalse(start(a, "../out", "/v", ""));
        // The ext label "MPEG4" still yields a .mp4 file, while kind "rec" yields .ts.
        assertTrue(start(a, "long", "/small", ",\"ext\":\"MPEG4\""));
        assertTrue(start(a, "rec", "/small", ",\"kind\":\"rec\""));
        assertEquals("long.mp4", item(a, "long").getString("file"));
        assertEquals("rec.ts", item(a, "rec").getString("file"));

        // An activity started without a touchscreen (TV mode) refuses downloads altogether.
        assertFalse((Boolean) call(MainActivityTest.start(false), "dlStart", "{\"id\":\"tv\",\"url\":\"" + base + "/v\"}"));
    }

    @Test public void deleteStartsTheNextAndTheIndexSurvivesARestart() throws Exception {
        MainActivity a = MainActivityTest.start(true);
        assertTrue(start(a, "first", "/v", ""));
        await(a, "first", "done");
        assertTrue(start(a, "big", "/slow", ""));
        assertTrue(start(a, "next", "/v", ""));
        JSONObject big = await(a, "big", "downloading");

        // A second activity reads the saved index while the first still runs: the entry that was
        // downloading is marked "Interrupted", and the queued one starts there.
        MainActivity restarted = MainActivityTest.start(true);
        JSONObject interrupted = item(restarted, "big");
        assertEquals("error", interrupted.getString("state"));
        assertEquals("Interrupted", interrupted.getString("err"));
        await(restarted, "next", "done");                   // what was queued starts after a restart

        // Deleting the running entry removes it from the list and removes its partial file, and
        // the next queued job then finishes in the first activity too.
        call(a, "dlDelete", "big");
        assertNull(item(a, "big"));
        await(a, "next", "done");
        assertFalse(new File(big.getString("path")).exists());
        // A fresh start still lists the finished download as done, so completed entries survive
        // restarts.
        assertEquals("done", item(MainActivityTest.start(true), "first").getString("state"));
    }

    /** Opening a download in another app: a chooser with the provider's URI, which serves the file. */
    @Test public void openExternalHandsTheFileToAnotherApp() throws Exception {
        MainActivity a = MainActivityTest.start(true);
        assertTrue(start(a, "clip", "/v", ",\"ext\":\"MKV\""));
        await(a, "clip", "done");
        // Returns true for a finished id and false for an unknown one; only the first call starts
        // an activity.
        assertTrue((Boolean) call(a, "dlOpenExternal", "clip"));
        assertFalse((Boolean) call(a, "dlOpenExternal", "nothing"));
        shadowOf(Looper.getMainLooper()).idle();
        // The app starts a chooser that wraps an ACTION_VIEW intent, and the view intent carries
        // the FilesProvider content URI, the MIME type taken from .mkv, and a read grant.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = view.getData();
        assertEquals("content://" + FilesProvider.AUTHORITY + "/clip.mkv", uri.toString());
        assertEquals("video/x-matroska", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // The same URI is then resolved through the provider itself, for its type, its
        // OpenableColumns row and its bytes.
        ContentResolver cr = a.getContentResolver();
        assertEquals("video/x-matroska", cr.getType(uri));
        try (Cursor c = cr.query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("clip.mkv", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(VIDEO.length, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        try (InputStream in = cr.openInputStream(uri)) { assertArrayEquals(VIDEO, in.readAllBytes()); }
        // Uri.encode turns "/" into %2F, so "../clip.mkv" arrives as one path segment; the
        // provider must answer it with a null cursor and FileNotFoundException rather than serve a
        // file outside its folder.
        Uri outside = Uri.parse("content://" + FilesProvider.AUTHORITY + "/" + Uri.encode("../clip.mkv"));
        assertNull(cr.query(outside, null, null, null, null));
        try { cr.openInputStream(outside); fail("read outside the folder"); } catch (FileNotFoundException expected) { }
    }
}
