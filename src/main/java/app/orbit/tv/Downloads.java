/*
 * Keeps an ordered JSON list of media transfers and persists it to an index file in internal
 * storage. Each transfer streams one HTTP URL into a file in the downloads folder on its own
 * thread. Recordings (kind "rec") start at once and may run in parallel. Other items are VODs:
 * only one is "downloading" at a time, and the rest wait as "queued" until pump() promotes the
 * oldest. The items array and stopFlags are shared between callers and worker threads under this
 * object's monitor. save() and notifyJs() are throttled while bytes flow and forced on every state
 * change.
 */
package app.orbit.tv;

import android.content.Context;
import android.os.Environment;
import android.os.PowerManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Download engine. Streams a media URL to our app folder in the background,
 *  tracks progress, and persists the list. */
final class Downloads {

    /**
     * changed() is also invoked from transfer worker threads, so implementations must not assume
     * the main thread.
     */
    interface Listener { void changed(); } // progress/state updates → JS

    private final Context ctx;
    private final Listener listener;
    /**
     * Each entry holds id, url, kind, ext, file, state, bytes, total, err and created. start()
     * prepends entries, and start() and delete() replace the whole array under the lock. Workers
     * update their own entry object in place.
     */
    private JSONArray items = new JSONArray();     // ordered, newest first
    /**
     * An id mapped to true asks its running transfer to stop at its next chunk or backoff second.
     * start() and pump() reset it to false.
     */
    private final Map<String, Boolean> stopFlags = new HashMap<>();
    private long lastNotify = 0, lastSave = 0;

    Downloads(Context c, Listener l) {
        ctx = c.getApplicationContext();
        listener = l;
        try {
            File f = index();
            if (f.exists()) {
                // The length is cast to int and read in a loop because a single read may return
                // fewer bytes than requested.
                byte[] b = new byte[(int) f.length()];
                FileInputStream in = new FileInputStream(f);
                int off = 0;
                while (off < b.length) { int n = in.read(b, off, b.length - off); if (n < 0) break; off += n; }
                in.close();
                // If reading or parsing throws, the empty catch below leaves items as the empty
                // array, so a corrupt index starts an empty list.
                items = new JSONArray(new String(b, "UTF-8"));
            }
            // No worker thread survives the process, so "recording" and "downloading" are stale
            // here. "queued" entries are left for pump(). These fixes reach disk on the next
            // save().
            for (int i = 0; i < items.length(); i++) {
                JSONObject j = items.getJSONObject(i);
                String st = j.optString("state");
                // recordings end when closed — a half-written stream can't resume
                if ("recording".equals(st)) j.put("state", j.optDouble("bytes", 0) > 100000 ? "done" : "error");
                // a download interrupted mid-transfer (process killed) → resume-less failure
                if ("downloading".equals(st)) { j.put("state", "error"); j.put("err", "Interrupted"); }
            }
        } catch (Exception e) {}
        pump(); // VODs still queued when the process died start again
    }

    File dir() {
        // Uses the app-specific Movies folder, or internal files/downloads when external storage
        // is unavailable. FilesProvider resolves the same folder, so both must change together.
        File d = ctx.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        if (d == null) d = new File(ctx.getFilesDir(), "downloads");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    private File index() { return new File(ctx.getFilesDir(), "downloads-index.json"); }

    /** True when the file name resolves to a direct child of the downloads folder. */
    private boolean inDir(String name) throws IOException {
        // Canonical paths resolve "..", separators and symlinks. For example, an id of "../x" or
        // "a/b" gives a parent other than the folder itself, so the check returns false.
        File d = dir().getCanonicalFile();
        File f = new File(d, name).getCanonicalFile();
        return d.equals(f.getParentFile());
    }

    private synchronized JSONObject find(String id) {
        for (int i = 0; i < items.length(); i++) {
            JSONObject j = items.optJSONObject(i);
            if (j != null && id.equals(j.optString("id"))) return j;
        }
        return null;
    }

    private synchronized void save(boolean force) {
        long now = System.currentTimeMillis();
        // Unforced saves happen at most every 2000 ms, so a transfer calling this for every 64 KB
        // chunk writes the index at most once per two seconds.
        if (!force && now - lastSave < 2000) return;
        lastSave = now;
        // A failed or interrupted write leaves the previous index whole.
        File tmp = new File(ctx.getFilesDir(), "downloads-index.json.tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(items.toString().getBytes("UTF-8"));
        } catch (Exception ignored) { return; }
        // The index is swapped only after the temp file was fully written.
        tmp.renameTo(index());
    }

    private void notifyJs(boolean force) {
        long now = System.currentTimeMillis();
        // Unforced notifications are limited to one per 800 ms during transfers.
        if (!force && now - lastNotify < 800) return;
        lastNotify = now;
        if (listener != null) listener.changed();
    }

    // ── API ──

    synchronized String list() {
        try {
            // The string round trip deep-copies the list, so the added "path" never reaches stored
            // items or the index. Any failure yields "[]".
            JSONArray a = new JSONArray(items.toString());
            for (int i = 0; i < a.length(); i++) {
                JSONObject j = a.getJSONObject(i);
                File f = new File(dir(), j.optString("file"));
                j.put("path", f.getAbsolutePath());
            }
            return a.toString();
        } catch (Exception e) { return "[]"; }
    }

    /**
     * Returns null for an unknown id. The file is not checked for existence.
     */
    File file(String id) { JSONObject j = find(id); return j == null ? null : new File(dir(), j.optString("file")); }

    String ext(String id) { JSONObject j = find(id); return j == null ? "" : j.optString("ext"); }

    /**
     * Returns false when the JSON is invalid, lacks id or url, or the name escapes the folder. An
     * existing entry with the same id is replaced and moved to the front.
     */
    boolean start(String jsonItem) {
        try {
            JSONObject it = new JSONObject(jsonItem);
            String id = it.getString("id");
            it.getString("url"); // an item without a url is rejected
            boolean rec = "rec".equals(it.optString("kind"));
            String ext = it.optString("ext", "").toLowerCase();
            // For example, "MKV" becomes "mkv", while "" or the five-letter "mpeg4" falls back to
            // "ts" for recordings and "mp4" otherwise.
            if (ext.length() == 0 || ext.length() > 4) ext = rec ? "ts" : "mp4";
            it.put("ext", ext);
            String name = id + "." + ext;
            if (!inDir(name)) return false; // the file must stay inside the downloads folder
            it.put("file", name);
            // Progress is reset here because retry() passes a stored item carrying old values.
            it.put("bytes", 0); it.put("total", 0); it.put("err", "");
            it.put("created", System.currentTimeMillis());
            final boolean queued;
            // Deciding queued and inserting under one lock keeps two concurrent starts from both
            // seeing no VOD busy.
            synchronized (this) {
                // recordings run in parallel (live TV can be several at once);
                // VODs queue up and run one at a time
                queued = !rec && vodBusy();
                it.put("state", rec ? "recording" : queued ? "queued" : "downloading");
                JSONArray a = new JSONArray(); a.put(it);
                for (int i = 0; i < items.length(); i++) {
                    JSONObject j = items.optJSONObject(i);
                    if (j != null && !id.equals(j.optString("id"))) a.put(j);
                }
                items = a;
                // Clears a stop flag left by an earlier stop or delete of the same id.
                stopFlags.put(id, false);
            }
            save(true); notifyJs(true);
            if (!queued) run(it, 0); // queued VODs are started by pump()
            return true;
        } catch (Exception e) { return false; }
    }

    private void run(JSONObject it, long startDelay) {
        final String id = it.optString("id");
        final String url = it.optString("url");
        final boolean rec = "rec".equals(it.optString("kind"));
        // maxSec defaults to 3600 (3,600,000 ms). It bounds only recordings: their read deadline
        // and wake-lock timeout.
        final long maxMs = (long) (it.optDouble("maxSec", 3600) * 1000);
        new Thread(new Runnable() { public void run() {
            // An interrupted delay simply starts the transfer early.
            if (startDelay > 0) try { Thread.sleep(startDelay); } catch (InterruptedException ignored) {}
            transfer(it, id, url, rec, maxMs);
        } }).start();
    }

    // ── download queue (VODs only) — the queue state lives in items ──

    private synchronized boolean vodBusy() {
        for (int i = 0; i < items.length(); i++) {
            JSONObject j = items.optJSONObject(i);
            // A non-recording item in "downloading" state holds the single VOD slot.
            if (j != null && !"rec".equals(j.optString("kind")) && "downloading".equals(j.optString("state"))) return true;
        }
        return false;
    }

    /** Start the oldest queued download when no VOD download is running.
     *  Called at startup, after every finished/failed VOD download and after a delete. */
    private void pump() {
        JSONObject next = null;
        synchronized (this) {
            if (vodBusy()) return;
            // Chooses the queued entry with the smallest created time. Ties go to the smaller
            // "seq", which defaults to 0.
            for (int i = 0; i < items.length(); i++) {
                JSONObject j = items.optJSONObject(i);
                if (j != null && "queued".equals(j.optString("state"))
                        && (next == null || j.optLong("created") < next.optLong("created")
                            || (j.optLong("created") == next.optLong("created") && j.optInt("seq") < next.optInt("seq"))))
                    next = j;
            }
            if (next == null) return;
            // Marked downloading while still locked, so a concurrent start() or pump() sees the
            // slot taken.
            try { next.put("state", "downloading"); next.put("err", ""); } catch (Exception ignored) {}
            stopFlags.put(next.optString("id"), false);
        }
        save(true); notifyJs(true);
        run(next, 3000); // cooling-off pause before the next one starts
    }

    /**
     * Runs on the worker thread. The finally block always persists the outcome and lets the next
     * queued VOD start.
     */
    private void transfer(JSONObject it, String id, String url, boolean rec, long maxMs) {
        File out = new File(dir(), it.optString("file"));
        long written = 0;
        HttpURLConnection conn = null;
        InputStream src = null;
        OutputStream dst = null;
        PowerManager.WakeLock wl = null;
        try {
            // keep the CPU awake for the whole transfer so the screen timing out
            // mid-download doesn't freeze it
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zaplio:download");
                // For a default recording the timeout is 3600000 + 60000 = 3,660,000 ms. For a VOD
                // it is 21,600,000 ms (six hours).
                wl.acquire(rec ? (maxMs + 60000) : (6 * 3600000)); // hard cap, recordings bounded
            }
            // resilient VOD connect: up to 5 attempts with bounded backoff
            final int[] delays = {5, 10, 20, 30};
            // Failures on attempts 0 to 3 wait 5, 10, 20 and 30 seconds, so at most 65 s pass
            // before the fifth failure is thrown.
            for (int attempt = 0; ; attempt++) {
                int code = 0;
                try {
                    String cur = url;
                    // Redirects are followed by hand, up to five hops, resolving each relative
                    // Location against the current URL.
                    for (int hop = 0; hop < 5; hop++) {
                        conn = (HttpURLConnection) new URL(cur).openConnection();
                        conn.setInstanceFollowRedirects(false);
                        conn.setRequestProperty("User-Agent", UA);
                        conn.setConnectTimeout(20000);
                        conn.setReadTimeout(60000);
                        code = conn.getResponseCode();
                        if (code >= 300 && code < 400 && conn.getHeaderField("Location") != null) {
                            cur = new URL(new URL(cur), conn.getHeaderField("Location")).toString();
                            conn.disconnect();
                            continue;
                        }
                        break;
                    }
                    // The message begins with "Server", which the catch below keeps as the item's
                    // err text.
                    if (code >= 400) throw new Exception("Server error " + code);
                    break; // connected
                } catch (Exception e) {
                    // recordings, the last attempt and a URL reported gone for good fail at once
                    if (rec || attempt >= 4 || code == 404 || code == 410) throw e;
                    if (conn != null) { conn.disconnect(); conn = null; }
                    // Sleeping one second at a time lets stop() or delete() abort a backoff within
                    // about a second.
                    for (int s = 0; s < delays[attempt]; s++) {
                        Thread.sleep(1000);
                        synchronized (this) {
                            Boolean stop = stopFlags.get(id);
                            if (stop != null && stop) throw new Exception("Stopped");
                        }
                    }
                }
            }
            long total = 0;
            // A missing or non-numeric length leaves total 0 (unknown), which skips the
            // completeness check below.
            try { total = Long.parseLong(conn.getHeaderField("Content-Length")); } catch (Exception ignored) {}
            synchronized (this) { it.put("total", rec ? 0 : total); }
            src = conn.getInputStream();
            // Overwrites any partial file from an earlier attempt.
            dst = new FileOutputStream(out);
            byte[] buf = new byte[65536];
            int n;
            long deadline = System.currentTimeMillis() + maxMs;
            while ((n = src.read(buf)) > 0) {
                dst.write(buf, 0, n);
                written += n;
                synchronized (this) { it.put("bytes", written); }
                Boolean stop;
                synchronized (this) { stop = stopFlags.get(id); }
                // A stopped VOD still reaches the completion check. With total known it ends as an
                // error, and with total 0 it ends as done.
                if ((stop != null && stop) || (rec && System.currentTimeMillis() > deadline)) break;
                save(false); notifyJs(false);
            }
            dst.close(); src.close();
            synchronized (this) {
                // delete() may have run while the stream was open, so the output is removed here
                // too.
                if ("cancelled".equals(it.optString("state"))) { out.delete(); }
                else if (rec) { it.put("state", written > 100000 ? "done" : "error"); if (written <= 100000) it.put("err", "No video received"); }
                else {
                    // For example, total 1,000,000 and written 400,000 gives error "Download
                    // stopped". With total 0, it is done and total becomes the written count.
                    if (total > 0 && written < total) { it.put("state", "error"); it.put("err", "Download stopped"); }
                    else { it.put("state", "done"); it.put("total", written); }
                }
            }
        } catch (Exception e) {
            try {
                synchronized (this) {
                    if (!"cancelled".equals(it.optString("state"))) {
                        if (rec && written > 100000) it.put("state", "done"); // ended = keep what we got
                        else { it.put("state", "error"); it.put("err", e.getMessage() != null && e.getMessage().startsWith("Server") ? e.getMessage() : "Download stopped"); }
                    }
                }
            } catch (Exception ignored) {}
        } finally {
            if (dst != null) try { dst.close(); } catch (IOException ignored) {}
            if (src != null) try { src.close(); } catch (IOException ignored) {}
            if (conn != null) conn.disconnect();
            if (wl != null && wl.isHeld()) wl.release();
            save(true); notifyJs(true);
            // A finished VOD frees the slot, so the next queued one can be scheduled.
            if (!rec) pump();
        }
    }

    /**
     * Only raises the flag. The worker records the resulting state itself.
     */
    void stop(String id) { synchronized (this) { stopFlags.put(id, true); } }

    /**
     * Deletes the old file and resubmits the stored item through start(), which resets progress,
     * decides queued versus running, and moves it to the front.
     */
    void retry(String id) {
        JSONObject j = find(id); if (j == null) return;
        try {
            // clear the partial file so the re-download starts clean, then redo it
            File f = file(id); if (f != null) f.delete();
            start(j.toString());
        } catch (Exception ignored) {}
    }

    void delete(String id) {
        synchronized (this) {
            JSONObject j = find(id);
            // Marking the shared object cancelled tells a running worker to delete its output and
            // leave the state alone.
            if (j != null) try { j.put("state", "cancelled"); } catch (Exception ignored) {}
            stopFlags.put(id, true);
            File f = file(id); if (f != null) f.delete();
            JSONArray a = new JSONArray();
            for (int i = 0; i < items.length(); i++) { JSONObject x = items.optJSONObject(i); if (x != null && !id.equals(x.optString("id"))) a.put(x); }
            items = a;
        }
        save(true); notifyJs(true);
        pump(); // a VOD download may have freed a slot — start the next queued one
    }

    private static final String UA = "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120 Mobile Safari/537.36 Zaplio/1.0";
}
