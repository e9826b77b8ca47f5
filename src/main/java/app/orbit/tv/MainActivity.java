/*
 * Hosts one WebView that loads the bundled page and gives it native abilities through the
 * OrbitNative JavaScript interface. onCreate decides once whether the device is a TV, and that tv
 * flag then steers the window flags, the user agent, the page's mode parameter and which bridge
 * calls take effect. Traffic runs both ways: the page calls Bridge methods, which run off the UI
 * thread and post their work back to it, while native results (keys, lifecycle, downloads, store
 * events, biometric outcomes, SSDP replies) reach the page by evaluating calls to optional window
 * functions. The static corsHosts set and corsUa map are filled by setCorsHosts and read by the
 * request interceptor to decide which GETs are re-issued natively.
 */
package app.orbit.tv;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Orbit — one WebView of UI (file:///android_asset/www). Runs on Android TV and on touch devices
 * (phones / tablets); the UI adapts (couch 10-foot mode vs touch mode). This file provides the
 * native bridge the web page can't do itself: remote key events, CORS-free fetches for registered
 * hosts, biometric login, downloads, SSDP discovery and the in-app store.
 */
public class MainActivity extends Activity {
    /**
     * Registered domains, always stored lowercase. The bridge thread rewrites this set and the
     * WebView's network thread reads it, so corsHost iterates it inside the set's own lock, as a
     * synchronized wrapper requires for iteration.
     */
    private static final java.util.Set<String> corsHosts =
        java.util.Collections.synchronizedSet(new java.util.HashSet<String>());
    private WebView web;
    private Downloads downloads;
    /**
     * Set once in onCreate before anything reads it; every later TV-versus-touch branch uses this
     * cached value rather than asking the system again.
     */
    private boolean tv;
    private Store store;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come first because the fullscreen flags, the user agent and the start URL below all
        // depend on it.
        tv = isTelevision();
        // Couch UI draws full-bleed and keeps the screen on; mobile uses the normal status bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature above has to run before setContentView at the end of onCreate, or
        // the window rejects it. FLAG_FULLSCREEN and keep-screen-on are set only in TV mode.
        if (tv) getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Same dark colour as the root container, so nothing light flashes before the page paints.
        web = new WebView(this);
        web.setBackgroundColor(Color.parseColor("#06080D"));
        // Focusable in both modes so D-pad keys and touches both reach the WebView; the
        // requestFocus call after setContentView depends on this.
        web.setFocusable(true);
        web.setFocusableInTouchMode(true);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        // Lets the page start media without a tap, which a remote-driven UI cannot provide.
        s.setMediaPlaybackRequiresUserGesture(false);
        // The file:// page may load local files and plain http content; its scripts read neither
        // other files nor other origins (registered hosts go through the CORS bridge below)
        s.setAllowFileAccess(true);
        s.setAllowFileAccessFromFileURLs(false);
        s.setAllowUniversalAccessFromFileURLs(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        // Pins text scaling at 100 percent so the system font size cannot reflow the layout.
        s.setTextZoom(100);
        // Append our app token to the WebView's own UA
        s.setUserAgentString(s.getUserAgentString() + " OrbitApp/1.0 (" + (tv ? "TV" : "Mobile") + ")");

        downloads = new Downloads(this, new Downloads.Listener() {
            @Override public void changed() {
                runOnUiThread(new Runnable() { public void run() {
                    // changed may be reported from any thread, and evaluateJavascript must run on
                    // the UI thread, hence runOnUiThread; the page hook is only called when the
                    // page defines it.
                    if (web != null) web.evaluateJavascript("window.OrbitDownloadsChanged && OrbitDownloadsChanged()", null);
                }});
            }
        });
        // Native in-app purchases; store events are forwarded to the page
        store = StoreImpl.create(this, new Store.Listener() {
            @Override public void send(final String json) {
                runOnUiThread(new Runnable() { public void run() {
                    // json is spliced in as a JavaScript expression, not quoted, so the store must
                    // send a well-formed JSON value; a payload {"a":1} becomes
                    // OrbitStore({"a":1}).
                    if (web != null) web.evaluateJavascript("window.OrbitStore && OrbitStore(" + json + ")", null);
                }});
            }
        });
        // Exposed to page script as window.OrbitNative. Its methods are invoked on a WebView
        // background thread, which is why the Bridge posts UI work through runOnUiThread.
        web.addJavascriptInterface(new Bridge(), "OrbitNative");
        web.setWebChromeClient(new WebChromeClient());
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                Uri u = req.getUrl();
                // Returning false keeps file: navigations inside the WebView; every other scheme
                // goes to an external app and the WebView stays on its page, even when no app can
                // take the URL.
                if ("file".equals(u.getScheme())) return false;
                try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (Exception e) {}
                return true;
            }
            // CORS bridge. A WebView enforces the server's CORS policy — a cross-origin fetch from
            // the file:// page can be blocked (the usual 'Failed to fetch'). For hosts registered
            // by the app, re-issue the GET natively (Java has no CORS) and relay the bytes with
            // CORS allowed. Non-matching requests fall through untouched.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
                try {
                    Uri u = req.getUrl();
                    String host = u.getHost();
                    // Returning null gives the request back to the WebView unchanged. Only GETs to
                    // registered domains are proxied, so POSTs and unregistered hosts still face
                    // the server's CORS rules.
                    if (host == null || !"GET".equals(req.getMethod()) || !corsHost(host)) return null;
                    java.net.HttpURLConnection c = (java.net.HttpURLConnection)
                        new java.net.URL(u.toString()).openConnection();
                    c.setInstanceFollowRedirects(true);
                    c.setConnectTimeout(10000);
                    c.setReadTimeout(20000);
                    // Pass the page's request headers through, minus Origin and Referer.
                    for (java.util.Map.Entry<String, String> h : req.getRequestHeaders().entrySet()) {
                        String k = h.getKey();
                        // Origin and Referer would carry the file: page's identity to the server;
                        // every other page header, Range for media seeking for example, is copied.
                        if (k.equalsIgnoreCase("Origin") || k.equalsIgnoreCase("Referer")) continue;
                        c.setRequestProperty(k, h.getValue());
                    }
                    // Apply the User-Agent registered for this host (or a parent domain), if any.
                    String ua = null;
                    for (java.util.Map.Entry<String, String> e : corsUa.entrySet()) {
                        // Matching mirrors corsHost: the exact key or any subdomain of it. When
                        // several keys match, the value from the last one in the map's iteration
                        // is applied.
                        if (host.equals(e.getKey()) || host.endsWith("." + e.getKey())) ua = e.getValue();
                    }
                    if (ua != null) c.setRequestProperty("User-Agent", ua);
                    int code = c.getResponseCode();                 // follows redirects; sends UA
                    java.util.Map<String, String> headers = new java.util.HashMap<String, String>();
                    // The wildcard is what lets the page read the relayed body. Only this header,
                    // Content-Length and Content-Range are sent back, so other server headers such
                    // as Set-Cookie or caching headers never reach the page.
                    headers.put("Access-Control-Allow-Origin", "*");
                    String ct = c.getContentType();
                    String clen = c.getHeaderField("Content-Length");
                    String crange = c.getHeaderField("Content-Range");
                    if (clen != null) headers.put("Content-Length", clen);
                    if (crange != null) headers.put("Content-Range", crange);
                    // For 4xx and 5xx the error body is relayed so the page still sees the
                    // server's message; an absent stream becomes an empty body.
                    java.io.InputStream body = (code >= 400) ? c.getErrorStream() : c.getInputStream();
                    if (body == null) body = new java.io.ByteArrayInputStream(new byte[0]);
                    String msg = c.getResponseMessage();
                    // WebResourceResponse rejects an empty reason phrase, so a missing one is
                    // replaced.
                    if (msg == null || msg.isEmpty()) msg = "OK";
                    // 204 No Content and 3xx responses are reported to the page as 404.
                    if (code == 204 || (code >= 300 && code < 400)) {
                        // Redirects are followed, so a 3xx still seen here is one the connection
                        // did not follow; such a 302, like a 204, reaches the page as 404 Not
                        // available.
                        code = 404;
                        msg = "Not available";
                    }
                    // Drops parameters: "text/html; charset=utf-8" gives "text/html". The encoding
                    // argument is null, leaving the charset to the WebView.
                    String mime = (ct == null) ? "application/octet-stream" : ct.split(";")[0].trim();
                    return new WebResourceResponse(mime, null, code, msg, headers, body);
                } catch (Exception ex) {
                    return null;                                    // on any failure let the WebView try
                }
            }
        });

        // Dark root container
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.parseColor("#06080D"));
        root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));
        // Edge-to-edge: with targetSdk 35 the app is drawn edge-to-edge, so the WebView would run
        // under the status bar / nav bar. Inset the root content by the system bars (+ display
        // cutout) so the UI lays out below/above them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM
                && getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    Insets in = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                    // Padding the root rather than the WebView keeps the page's viewport clear of
                    // the bars; returning CONSUMED stops the insets from being applied again
                    // further down.
                    v.setPadding(in.left, in.top, in.right, in.bottom);
                    return WindowInsets.CONSUMED;
                }
            });
        }
        setContentView(root);
        web.requestFocus();
        // After a recreate the WebView restores its history and page state; only a fresh start
        // loads the entry page, with mode=tv or mode=touch so the page picks its layout.
        if (savedInstanceState != null) web.restoreState(savedInstanceState);
        else web.loadUrl("file:///android_asset/www/index.html?mode=" + (tv ? "tv" : "touch"));
    }

    /** True on a TV device: TV UI mode, leanback or Fire TV feature, or no touchscreen. */
    private boolean isTelevision() {
        UiModeManager um = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        // The UI mode check covers devices that report TV mode; the feature checks below catch
        // those that report another mode.
        if (um != null && um.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) return true;
        PackageManager pm = getPackageManager();
        // A device without a touchscreen counts as a TV, so any touchless device also gets the
        // couch UI.
        return pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
            || pm.hasSystemFeature("amazon.hardware.fire_tv")
            || !pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
    }

    private void js(String action) {
        // Only called with the fixed action names from dispatchKeyEvent, so the value can sit
        // inside the single-quoted JavaScript string without escaping.
        web.evaluateJavascript("window.OrbitKey && OrbitKey('" + action + "')", null);
    }

    // Remote / media keys are mapped to named actions and handed to the page (OrbitKey); mapped
    // keys are consumed, everything else goes to the default handling. Held-down back is sent once.
    @Override
    public boolean dispatchKeyEvent(KeyEvent ev) {
        int c = ev.getKeyCode();
        String action = null;
        // Several keys share an action: MENU acts as green, the headset hook as play/pause, and
        // page and track keys step channels.
        if      (c == KeyEvent.KEYCODE_BACK)            action = "back";
        else if (c == KeyEvent.KEYCODE_PROG_RED)        action = "red";
        else if (c == KeyEvent.KEYCODE_PROG_GREEN)      action = "green";
        else if (c == KeyEvent.KEYCODE_MENU)            action = "green";
        else if (c == KeyEvent.KEYCODE_PROG_YELLOW)     action = "yellow";
        else if (c == KeyEvent.KEYCODE_PROG_BLUE)       action = "blue";
        else if (c == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) action = "playpause";
        else if (c == KeyEvent.KEYCODE_HEADSETHOOK)     action = "playpause";
        else if (c == KeyEvent.KEYCODE_MEDIA_PLAY)      action = "play";
        else if (c == KeyEvent.KEYCODE_MEDIA_PAUSE)     action = "pause";
        else if (c == KeyEvent.KEYCODE_MEDIA_STOP)      action = "stop";
        else if (c == KeyEvent.KEYCODE_MEDIA_REWIND)    action = "rw";
        else if (c == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) action = "ff";
        else if (c == KeyEvent.KEYCODE_CHANNEL_UP)         action = "chup";
        else if (c == KeyEvent.KEYCODE_CHANNEL_DOWN)       action = "chdown";
        else if (c == KeyEvent.KEYCODE_PAGE_UP)            action = "chup";
        else if (c == KeyEvent.KEYCODE_PAGE_DOWN)          action = "chdown";
        else if (c == KeyEvent.KEYCODE_MEDIA_NEXT)         action = "chup";
        else if (c == KeyEvent.KEYCODE_MEDIA_PREVIOUS)     action = "chdown";
        else if (c == KeyEvent.KEYCODE_GUIDE)              action = "guide";
        else if (c == KeyEvent.KEYCODE_INFO)               action = "info";
        if (action != null) {
            // Key down and key up of a mapped key are both consumed, but only down is forwarded.
            // Repeats are forwarded for every action except back, so holding fast-forward sends ff
            // repeatedly while holding back sends back once. Consuming back also keeps the system
            // from finishing the activity; the page leaves through OrbitNative.exit.
            if (ev.getAction() == KeyEvent.ACTION_DOWN && (ev.getRepeatCount() == 0 || !"back".equals(action))) js(action);
            return true;
        }
        // Arrows, Enter and letters are not mapped and take the normal path to the focused
        // WebView.
        return super.dispatchKeyEvent(ev);
    }

    @Override protected void onSaveInstanceState(Bundle out) { super.onSaveInstanceState(out); web.saveState(out); }
    /**
     * The page hears about pause before web.onPause, while it can still run script; on resume the
     * WebView is resumed first so the page's handler runs in a live view.
     */
    @Override protected void onPause() { super.onPause(); web.evaluateJavascript("window.OrbitLifecycle && OrbitLifecycle('pause')", null); web.onPause(); }
    @Override protected void onResume() { super.onResume(); web.onResume(); web.evaluateJavascript("window.OrbitLifecycle && OrbitLifecycle('resume')", null); }
    /**
     * The store is closed before the WebView is destroyed.
     */
    @Override protected void onDestroy() { if (store != null) store.close(); if (web != null) { web.destroy(); } super.onDestroy(); }

    @SuppressWarnings("deprecation")
    private void immersive(boolean on) {
        View d = getWindow().getDecorView();
        // Sticky immersive hides both system bars and lets a swipe show them briefly; the layout
        // flags size content as if the bars were gone. Turning off clears every flag at once.
        if (on) d.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        else d.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    /** Resolve a biometric/device-lock prompt back to the page: the outcome, plus the token
     *  only when ok (otherwise null). */
    private void bioDone(final String id, final boolean ok, final String token) {
        runOnUiThread(new Runnable() { public void run() {
            // Both strings go through JSONObject.quote, so quotes in an id or token cannot break
            // the script. bioDone("a1", true, "xyz") evaluates OrbitBioDone("a1",true,"xyz"),
            // while a failure gives OrbitBioDone("a1",false,null).
            web.evaluateJavascript("window.OrbitBioDone && OrbitBioDone("
                + JSONObject.quote(id) + "," + ok + "," + ((ok && token != null) ? JSONObject.quote(token) : "null") + ")", null);
        }});
    }

    /** Show the system BiometricPrompt (device credential as the fallback factor on API 29+). Runs
     *  on the UI thread; the result is delivered via bioDone. Reports failure below API 28. */
    private void bioPrompt(final String id, String title, String subtitle, final boolean withToken) {
        // Below API 28 the page gets an immediate failure without any prompt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) { bioDone(id, false, null); return; }
        try {
            BiometricPrompt.Builder b = new BiometricPrompt.Builder(this).setTitle(title);
            if (subtitle != null && subtitle.length() > 0) b.setSubtitle(subtitle);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                b.setDeviceCredentialAllowed(true);            // inline PIN / pattern / password fallback
            } else {
                // Before API 29 there is no device-credential fallback and the builder requires a
                // negative button; pressing it reports failure.
                b.setNegativeButton("Cancel", getMainExecutor(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) { bioDone(id, false, null); }
                });
            }
            // The CancellationSignal is not kept, so the prompt ends only through success, error
            // or the user. A single failed biometric attempt leaves it open because
            // onAuthenticationFailed is not overridden.
            b.build().authenticate(new CancellationSignal(), getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
                @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
                    // The stored token is only returned when the caller asked for it.
                    String tok = withToken ? getSharedPreferences("bio", MODE_PRIVATE).getString("t", null) : null;
                    bioDone(id, true, tok);
                }
                // Errors, including the user cancelling, report failure without a token.
                @Override public void onAuthenticationError(int code, CharSequence err) { bioDone(id, false, null); }
            });
        } catch (Throwable e) { bioDone(id, false, null); }
    }

    /** Per-host User-Agent for the native CORS fetch (from the host descriptor's ua). */
    private static final java.util.Map<String, String> corsUa = new java.util.concurrent.ConcurrentHashMap<String, String>();

    /** True when host is one of the registered CORS hosts (the host itself or a subdomain). */
    private static boolean corsHost(String host) {
        // setCorsHosts stores hosts lowercase, so the lookup lowercases too. The dot in the suffix
        // test makes cdn.example.com match a registered example.com while badexample.com does not.
        host = host.toLowerCase();
        synchronized (corsHosts) {
            for (String h : corsHosts) {
                if (host.equals(h) || host.endsWith("." + h)) return true;
            }
        }
        return false;
    }

    /**
     * Each annotated method is reachable from page script as OrbitNative.name. Calls arrive on a
     * WebView background thread, so anything that touches views, the window or the activity is
     * posted with runOnUiThread, and slow results come back through page callbacks rather than
     * return values.
     */
    private class Bridge {
        @JavascriptInterface public boolean isTV() { return tv; }

        /** Device identity for the player's auto-configuration.
         *  Returns {name, maker, model, os}. Best-effort: never throws. */
        @JavascriptInterface public String deviceInfo() {
            try {
                String deviceName = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                    // The user-visible device name setting is read only from API 25; otherwise it
                    // stays null and becomes an empty name.
                    deviceName = android.provider.Settings.Global.getString(getContentResolver(), "device_name");
                }
                String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
                // Only the first letter is upper-cased, so "acme" becomes "Acme"; the rest is left
                // as reported.
                if (maker.length() > 0) maker = maker.substring(0, 1).toUpperCase() + maker.substring(1);
                return new JSONObject()
                    .put("name", deviceName == null ? "" : deviceName)
                    .put("maker", maker)
                    .put("model", Build.MODEL == null ? "" : Build.MODEL)
                    .put("os", Build.VERSION.RELEASE)
                    .toString();
            } catch (Exception e) { return "{}"; }
        }

        // ── Native IAP (proxies the web calls to the Store) ──
        @JavascriptInterface public String storeKind() { return store.kind(); }
        /**
         * Store calls return at once; their outcomes reach the page later through the listener's
         * OrbitStore calls.
         */
        @JavascriptInterface public void storeProducts(final String ids) { store.products(ids); }
        @JavascriptInterface public void storeBuy(final String id, final String mode, final String nonce) { store.buy(id, mode, nonce); }
        @JavascriptInterface public void storeRestore() { store.restore(); }

        /** Register the user-added hosts the native CORS interceptor may proxy. The web passes a
         *  JSON list [{h:host,ua:userAgent}] — per-host UA for providers that gate on the client. */
        @JavascriptInterface public boolean setCorsHosts(final String json) {
            try {
                // The array is parsed before anything is cleared, so malformed JSON returns false
                // and keeps the previous registrations. An element that fails later stops the loop
                // with only the hosts before it registered.
                JSONArray a = new JSONArray(json);
                // The whole list is replaced, not merged; passing [] removes every host and user
                // agent.
                synchronized (corsHosts) { corsHosts.clear(); }
                corsUa.clear();
                for (int i = 0; i < a.length(); i++) {
                    JSONObject o = a.getJSONObject(i);
                    String h = o.optString("h", "").toLowerCase();
                    // Entries without a host are skipped. A ua is stored only when non-empty, so
                    // the interceptor applies no User-Agent override for such hosts.
                    if (h.isEmpty()) continue;
                    corsHosts.add(h);
                    if (o.optString("ua", "").length() > 0) corsUa.put(h, o.optString("ua"));
                }
                return true;
            } catch (Exception e) { return false; }
        }

        // ── Biometric login ──────────────────────────────────────────────────────
        // The available kind (none, face, fingerprint) is reported to the page. The token is kept
        // in SharedPreferences "bio" and handed back only after a successful system BiometricPrompt.
        @JavascriptInterface public String bioKind() {
            // TVs and devices below API 28 always report none, which matches bioPrompt's own API
            // 28 floor.
            if (tv || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return "none";      // biometric login is a mobile feature
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    BiometricManager bm = (BiometricManager) getSystemService(BIOMETRIC_SERVICE);
                    // On API 29 and later a usable enrolled biometric is required; on API 28 only
                    // the fingerprint hardware feature is checked.
                    if (bm == null || bm.canAuthenticate() != BiometricManager.BIOMETRIC_SUCCESS) return "none";
                } else if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) return "none";
                PackageManager pm = getPackageManager();
                // face is reported only for a device with face hardware and no fingerprint sensor;
                // a device with both reports fingerprint.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && pm.hasSystemFeature(PackageManager.FEATURE_FACE)
                    && !pm.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) return "face";
                return "fingerprint";
            } catch (Throwable e) { return "none"; }
        }
        @JavascriptInterface public boolean bioHas() {
            // Reports only whether a token is stored; the token itself is released only after a
            // successful prompt asked with withToken.
            return getSharedPreferences("bio", MODE_PRIVATE).getString("t", null) != null;
        }
        @JavascriptInterface public boolean bioSave(String token) {
            // apply writes to disk in the background and true is returned without waiting; a later
            // bioHas in the same process already sees the value.
            getSharedPreferences("bio", MODE_PRIVATE).edit().putString("t", token).apply();
            return true;
        }
        @JavascriptInterface public boolean bioClear() {
            getSharedPreferences("bio", MODE_PRIVATE).edit().remove("t").apply();
            return true;
        }
        @JavascriptInterface public void bioAsk(final String id, final String title, final String sub, final boolean withToken) {
            // BiometricPrompt is built and shown on the UI thread, so the request is posted; the
            // id lets the page match the later OrbitBioDone call.
            runOnUiThread(new Runnable() { public void run() { bioPrompt(id, title, sub, withToken); } });
        }

        @JavascriptInterface public String platform() { return Build.MANUFACTURER + " " + Build.MODEL; }

        @JavascriptInterface public void exit() {
            runOnUiThread(new Runnable() { public void run() {
                // Couch UI: back at top level leaves the app (TV convention). Touch UI backgrounds.
                if (tv) finish(); else moveTaskToBack(true);
            }});
        }

        @JavascriptInterface public void keepAwake(boolean on) {
            runOnUiThread(new Runnable() { public void run() {
                // On TV the flag is always re-added, so the page cannot let a TV sleep; on touch
                // devices false clears it.
                if (on || tv) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }});
        }

        @JavascriptInterface public void setFullscreen(boolean on) {
            // Ignored on TV, which is already fullscreen from onCreate. On touch devices, entering
            // fullscreen also locks to either landscape direction, and leaving returns orientation
            // to the system.
            if (tv) return;
            runOnUiThread(new Runnable() { public void run() {
                immersive(on);
                setRequestedOrientation(on ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                                            : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }});
        }

        // ── Downloads (starting one is mobile only) ─────────────────────────────
        @JavascriptInterface public boolean dlStart(String manifest) { return !tv && downloads.start(manifest); }
        /**
         * Only starting is blocked on TV; list, stop, delete and retry work everywhere, and the
         * void ones always report true.
         */
        @JavascriptInterface public String dlList() { return downloads.list(); }
        @JavascriptInterface public boolean dlStop(String id) { downloads.stop(id); return true; }
        @JavascriptInterface public boolean dlDelete(String id) { downloads.delete(id); return true; }
        @JavascriptInterface public boolean dlRetry(String id) { downloads.retry(id); return true; }
        /** Hand a finished download to an external player app via a FilesProvider URI and a
         *  chooser. Returns true when the file exists (the chooser is shown), false otherwise. */
        @JavascriptInterface public boolean dlOpenExternal(String id) {
            final File f = downloads.file(id);
            // The existence check runs on the bridge thread, so true means the file was present
            // and a chooser was requested; a failure to start it afterwards is swallowed.
            if (f == null || !f.exists()) return false;
            runOnUiThread(new Runnable() { public void run() {
                try {
                    Intent it = new Intent(Intent.ACTION_VIEW);
                    // The content URI together with FLAG_GRANT_READ_URI_PERMISSION lets the chosen
                    // player read the file without direct file-system access.
                    it.setDataAndType(FilesProvider.uriFor(f), FilesProvider.mime(f.getName()));
                    it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(it, "Play with"));
                } catch (Exception e) {}
            }});
            return true;
        }

        /** SSDP M-SEARCH for UPnP MediaRenderers (a 'cast receiver'). Listens on a background
         *  thread for `ms` (clamped to 1–8 s), then calls window.__ssdpDone(id, [responses…]) with
         *  the raw response headers that carry a LOCATION. The UDP traffic is done natively because
         *  a WebView can't send datagrams. */
        @JavascriptInterface public void ssdpScan(final String id, final int ms) {
            // A plain thread, because receiving blocks for the whole scan; the bridge call returns
            // at once.
            new Thread(new Runnable() { public void run() {
                JSONArray out = new JSONArray();
                WifiManager.MulticastLock ml = null;
                DatagramSocket sock = null;
                try {
                    WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    // Android filters incoming Wi-Fi multicast unless a multicast lock is held.
                    // Without reference counting, the single release in finally frees it.
                    if (wm != null) { ml = wm.createMulticastLock("zaplio-ssdp"); ml.setReferenceCounted(false); ml.acquire(); }

                    sock = new DatagramSocket();
                    // The short timeout lets the loop re-check the deadline about every 250 ms, so
                    // a scan can run up to that much past its limit.
                    sock.setSoTimeout(250);
                    // MX: 2 asks devices to answer within two seconds; the ST line limits answers
                    // to MediaRenderer devices.
                    final String search = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\n"
                        + "MAN: \"ssdp:discover\"\r\nMX: 2\r\nST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n";
                    final byte[] data = search.getBytes("UTF-8");
                    // A system property can replace the group address; otherwise the standard SSDP
                    // group is used.
                    InetAddress group = InetAddress.getByName(System.getProperty("orbit.ssdp.group", "239.255.255.250"));
                    sock.send(new DatagramPacket(data, data.length, group, 1900));
                    // On top of multicast, send the search directly to every other host of our /24.
                    int ip = 0;
                    if (wm != null && wm.getConnectionInfo() != null) ip = wm.getConnectionInfo().getIpAddress();
                    if (ip != 0) {
                        for (int h = 1; h < 255; h++) {
                            byte[] addr = new byte[]{ (byte)(ip & 0xff), (byte)((ip >> 8) & 0xff),
                                                     (byte)((ip >> 16) & 0xff), (byte)h };
                            if ((addr[3] & 0xff) == (ip >> 24 & 0xff)) continue; // skip our own
                            // A failed unicast send is ignored so the sweep goes on to the next
                            // address.
                            try { sock.send(new DatagramPacket(data, data.length, InetAddress.getByAddress(addr), 1900)); }
                            catch (Exception e) {}
                        }
                    }
                    // repeat once on the group (belt and braces vs a single lost datagram)
                    sock.send(new DatagramPacket(data, data.length, group, 1900));

                    java.util.Set<String> seen = new java.util.HashSet<String>();
                    byte[] buf = new byte[8192];
                    // ms is clamped to 1000–8000: 500 becomes 1000, 20000 becomes 8000, 3000 is
                    // kept.
                    long deadline = System.currentTimeMillis() + Math.max(1000, Math.min(ms, 8000));
                    while (System.currentTimeMillis() < deadline) {
                        DatagramPacket pkt = new DatagramPacket(buf, buf.length);
                        try {
                            sock.receive(pkt);
                            String resp = new String(pkt.getData(), 0, pkt.getLength(), "UTF-8");
                            // Replies are de-duplicated by exact text, so a device answering both
                            // the multicast and unicast searches with identical replies is listed
                            // once. Replies longer than the 8192-byte buffer are cut off.
                            if (resp.toLowerCase().contains("location:") && seen.add(resp)) out.put(resp);
                        } catch (java.net.SocketTimeoutException ste) { /* keep waiting till deadline */ }
                    }
                } catch (Exception e) {}
                finally {
                    // Cleanup runs even when sending fails, and the callback below still fires
                    // with whatever was collected, possibly an empty array.
                    if (sock != null) sock.close();
                    if (ml != null) { try { ml.release(); } catch (Exception e) {} }
                }
                // out is inlined as a JSON array literal; each entry is one raw response string.
                final String js = "window.__ssdpDone && __ssdpDone(" + JSONObject.quote(id) + "," + out.toString() + ")";
                runOnUiThread(new Runnable() { public void run() { web.evaluateJavascript(js, null); } });
            }}).start();
        }

        /** Open a URL/scheme in an external application. */
        @JavascriptInterface public void openUrl(final String url) {
            runOnUiThread(new Runnable() { public void run() {
                // Any URL or scheme the page passes goes to the system; when no app can handle it
                // the exception is swallowed and nothing happens.
                try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Exception e) {}
            }});
        }
    }
}
