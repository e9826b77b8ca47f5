/*
 * Holds shared helpers and tests for MainActivity's shell around its WebView. launch and start
 * build the activity through Robolectric, with the touchscreen feature switched on (touch mode) or
 * off (TV mode). web finds the WebView, call invokes an OrbitNative bridge method by reflection,
 * and awaitJs polls the looper until a given script has been evaluated. The other test classes
 * reuse these static helpers. The tests cover page loading and WebView settings, key forwarding,
 * the CORS relay, device info, biometrics, the store and lifecycle, window flags, and external
 * links.
 */
package app.orbit.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Assumes the content view's first child is a ViewGroup whose own first child is the WebView;
     * if the layout changes, this cast throws for every test.
     */
    static WebView web(MainActivity a) {
        ViewGroup content = a.findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /**
     * The feature must be set before buildActivity, because the loaded URL, and with it touch or
     * TV mode, follows it. setup() runs create, start, postCreate, resume and visible in turn.
     */
    static ActivityController<MainActivity> launch(boolean touch) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, touch);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static MainActivity start(boolean touch) { return launch(touch).get(); }

    /** Calls a method of the OrbitNative bridge as the page would. */
    static Object call(MainActivity a, String name, Object... args) throws Exception {
        // Fetches the object registered under the name "OrbitNative", the same one the page's
        // scripts see.
        Object bridge = shadowOf(web(a)).getJavascriptInterface("OrbitNative");
        // Matches by name alone and takes the first declared method, so overloads are not told
        // apart. Arguments are unboxed by invoke, so a 1000 passed here fits an int parameter. A
        // void method gives null.
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (!m.getName().equals(name)) continue;
            m.setAccessible(true);
            return m.invoke(bridge, args);
        }
        throw new NoSuchMethodException(name);
    }

    /** Runs the main looper until the app evaluates a script that calls fn, and returns it. */
    static String awaitJs(MainActivity a, String fn) throws InterruptedException {
        // Like await in DownloadsTest, this polls up to 300 times at 50 ms. It only sees the last
        // evaluated script, so a later evaluation can hide an earlier match.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(web(a)).getLastEvaluatedJavascript();
            // Looking for fn followed by "(" matches the "window.fn && fn(...)" form and not just
            // the guard.
            if (js != null && js.contains(fn + "(")) return js;
            Thread.sleep(50);
        }
        throw new AssertionError(fn + " was not called");
    }

    /** The start job: the app launches from its manifest, with its theme, provider and page. */
    @Test public void startsWithThePageForItsMode() throws Exception {
        ActivityController<MainActivity> c = launch(true);
        MainActivity a = c.get();
        WebView w = web(a);
        // Touch mode loads the bundled page with mode=touch and a Mobile user-agent suffix; TV
        // mode, checked at the end, uses mode=tv and TV.
        assertEquals("file:///android_asset/www/index.html?mode=touch", shadowOf(w).getLastLoadedUrl());
        assertNotNull(shadowOf(w).getJavascriptInterface("OrbitNative"));
        assertTrue(w.getSettings().getUserAgentString().endsWith(" OrbitApp/1.0 (Mobile)"));
        // scripts of the file page read neither other files nor other origins
        assertFalse(w.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(w.getSettings().getAllowUniversalAccessFromFileURLs());
        TypedValue bg = new TypedValue();
        assertTrue(a.getTheme().resolveAttribute(android.R.attr.windowBackground, bg, true));
        assertEquals(0xFF06080D, bg.data);
        // The provider is registered from the manifest and maps a .ts name to video/mp2t.
        assertEquals("video/mp2t", a.getContentResolver().getType(Uri.parse("content://" + FilesProvider.AUTHORITY + "/a.ts")));
        // open throws if the asset is missing, which fails the test.
        a.getAssets().open("www/index.html").close();
        View root = (View) w.getParent();
        // System-bar insets of 24 at the top and 48 at the bottom must become padding on the
        // WebView's parent.
        root.dispatchApplyWindowInsets(new WindowInsets.Builder()
            .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 24, 0, 48)).build());
        assertEquals(24, root.getPaddingTop());
        assertEquals(48, root.getPaddingBottom());

        // recreated, the page comes back from the saved state (Robolectric's WebView keeps no history of its own)
        shadowOf(w).pushEntryToHistory("file:///android_asset/www/index.html?mode=touch#downloads");
        // recreate passes the saved state to the new activity, whose WebView must come back at the
        // fragment that was pushed.
        assertEquals("file:///android_asset/www/index.html?mode=touch#downloads", web(c.recreate().get()).getUrl());

        WebView tv = web(start(false));
        assertEquals("file:///android_asset/www/index.html?mode=tv", shadowOf(tv).getLastLoadedUrl());
        assertTrue(tv.getSettings().getUserAgentString().endsWith(" OrbitApp/1.0 (TV)"));
    }

    private static String lastJs(MainActivity a) { return shadowOf(web(a)).getLastEvaluatedJavascript(); }

    /**
     * Uses TV mode, where remote keys are forwarded to the page as OrbitKey names.
     */
    @Test public void keysReachThePage() {
        MainActivity a = start(false);
        assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        assertEquals("window.OrbitKey && OrbitKey('playpause')", lastJs(a));
        assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("window.OrbitKey && OrbitKey('back')", lastJs(a));

        // "mark" is evaluated as a marker: if it is still the last script afterwards, none of the
        // following keys forwarded anything.
        web(a).evaluateJavascript("mark", null);
        // This constructor's last argument is the repeat count, so this is a held BACK. It is
        // consumed but not forwarded, as is BACK's ACTION_UP, while an unmapped KEYCODE_A is left
        // unhandled (false).
        KeyEvent held = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1);
        assertTrue(a.dispatchKeyEvent(held));
        assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertFalse(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertEquals("mark", lastJs(a));
    }

    /**
     * Builds a fake subresource request that carries page-like Origin, Referer and X-Page headers,
     * so the CORS test can see which ones the relay drops and which it passes on.
     */
    private static WebResourceRequest request(String url, String method) {
        final Map<String, String> headers = new HashMap<>();
        headers.put("Origin", "file://");
        headers.put("Referer", "file:///android_asset/www/index.html");
        headers.put("X-Page", "orbit");
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    /**
     * Registers a host with setCorsHosts and then drives the WebViewClient's
     * shouldInterceptRequest directly. The handlers record the headers they received in seen.
     */
    @Test public void corsFetchRelaysRegisteredHosts() throws Exception {
        final Map<String, String> seen = new HashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ok", x -> {
            for (String h : new String[]{"User-Agent", "Origin", "Referer", "X-Page"}) seen.put(h, x.getRequestHeaders().getFirst(h));
            // The charset part is dropped in the relayed response, whose MIME type is just
            // "text/plain".
            x.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            x.sendResponseHeaders(200, 5);
            x.getResponseBody().write("hello".getBytes(StandardCharsets.UTF_8));
            x.close();
        });
        server.createContext("/empty", x -> { x.sendResponseHeaders(204, -1); x.close(); });
        // A 302 with no Location; like the bodiless 204, it reaches the page as a 404.
        server.createContext("/moved", x -> { x.sendResponseHeaders(302, -1); x.close(); });
        server.start();
        try {
            MainActivity a = start(true);
            String url = "http://127.0.0.1:" + server.getAddress().getPort();
            android.webkit.WebViewClient client = shadowOf(web(a)).getWebViewClient();
            // Text that does not parse is refused with false.
            assertFalse((Boolean) call(a, "setCorsHosts", "not json"));
            assertTrue((Boolean) call(a, "setCorsHosts", "[{\"h\":\"127.0.0.1\",\"ua\":\"Box/1\"}]"));
            WebResourceResponse r = client.shouldInterceptRequest(web(a), request(url + "/ok", "GET"));
            assertEquals(200, r.getStatusCode());
            assertEquals("text/plain", r.getMimeType());
            assertEquals("*", r.getResponseHeaders().get("Access-Control-Allow-Origin"));
            assertEquals("hello", new String(r.getData().readAllBytes(), StandardCharsets.UTF_8));
            // The registered "ua" replaces the user agent, X-Page passes through, and Origin and
            // Referer are removed before the upstream request.
            assertEquals("Box/1", seen.get("User-Agent"));
            assertEquals("orbit", seen.get("X-Page"));
            assertNull(seen.get("Origin"));
            assertNull(seen.get("Referer"));
            assertEquals(404, client.shouldInterceptRequest(web(a), request(url + "/empty", "GET")).getStatusCode());
            assertEquals(404, client.shouldInterceptRequest(web(a), request(url + "/moved", "GET")).getStatusCode());
            // Only GETs are relayed; null leaves the POST to the WebView itself.
            assertNull(client.shouldInterceptRequest(web(a), request(url + "/ok", "POST")));

            // 127.0.0.1 as a subdomain of "0.0.1": a parent host's registration and user agent apply
            assertTrue((Boolean) call(a, "setCorsHosts", "[{\"h\":\"0.0.1\",\"ua\":\"Parent/2\"}]"));
            assertEquals(200, client.shouldInterceptRequest(web(a), request(url + "/ok", "GET")).getStatusCode());
            assertEquals("Parent/2", seen.get("User-Agent"));
            assertTrue((Boolean) call(a, "setCorsHosts", "[{\"h\":\"media.example\"}]"));
            assertNull(client.shouldInterceptRequest(web(a), request(url + "/ok", "GET")));
        } finally {
            server.stop(0);
        }
    }

    @Test public void deviceIdentityComesFromTheBuild() throws Exception {
        ShadowBuild.setManufacturer("acme");
        ShadowBuild.setModel("Box 4K");
        MainActivity a = start(true);
        // Written after the activity has started and still reported, so the name is read when
        // deviceInfo is called.
        Settings.Global.putString(a.getContentResolver(), "device_name", "Den");
        JSONObject info = new JSONObject((String) call(a, "deviceInfo"));
        assertEquals("Den", info.getString("name"));
        // "maker" capitalizes the manufacturer, while platform uses the raw value: "acme" and "Box
        // 4K" give "Acme" and "acme Box 4K".
        assertEquals("Acme", info.getString("maker"));
        assertEquals("Box 4K", info.getString("model"));
        assertEquals(Build.VERSION.RELEASE, info.getString("os"));
        assertEquals("acme Box 4K", call(a, "platform"));
        assertEquals(false, call(a, "isTV"));
    }

    @Test public void biometricLoginHandsTheTokenOnlyOnSuccess() throws Exception {
        // TV mode reports "none" whatever the hardware.
        assertEquals("none", call(start(false), "bioKind"));
        MainActivity a = start(true);
        ShadowBiometricManager bm = Shadow.extract(a.getSystemService(BiometricManager.class));
        bm.setCanAuthenticate(false);
        assertEquals("none", call(a, "bioKind"));
        bm.setCanAuthenticate(true);
        // With only the face feature the kind is "face"; once fingerprint is present too,
        // "fingerprint" wins.
        shadowOf(a.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FACE, true);
        assertEquals("face", call(a, "bioKind"));
        shadowOf(a.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        assertEquals("fingerprint", call(a, "bioKind"));

        assertEquals(false, call(a, "bioHas"));
        call(a, "bioSave", "secret");
        assertEquals(true, call(a, "bioHas"));
        // The saved token is handed back only when authentication succeeds and the last argument
        // is true: b1 gets "secret", b2 (false) gets null, and the cancelled b3 gets false with
        // null.
        call(a, "bioAsk", "b1", "Orbit", "Unlock", true);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertEquals("window.OrbitBioDone && OrbitBioDone(\"b1\",true,\"secret\")", awaitJs(a, "OrbitBioDone"));
        call(a, "bioAsk", "b2", "Orbit", "", false);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertEquals("window.OrbitBioDone && OrbitBioDone(\"b2\",true,null)", awaitJs(a, "OrbitBioDone"));
        call(a, "bioAsk", "b3", "Orbit", "Unlock", true);
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_CANCELED, "Cancelled");
        assertEquals("window.OrbitBioDone && OrbitBioDone(\"b3\",false,null)", awaitJs(a, "OrbitBioDone"));
        call(a, "bioClear");
        assertEquals(false, call(a, "bioHas"));
    }

    /** The store job, and the lifecycle job: pause and resume reach the page, destroy closes the store. */
    @Test public void storeAndLifecycle() throws Exception {
        ActivityController<MainActivity> c = launch(true);
        MainActivity a = c.get();
        // The store kind is "direct", and the product, buy and restore calls below produce no
        // OrbitStore callback.
        assertEquals("direct", call(a, "storeKind"));
        call(a, "storeProducts", "gold,silver");
        call(a, "storeBuy", "gold", "", "n1");
        call(a, "storeRestore");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(lastJs(a).contains("OrbitStore"));

        // Pause and resume are each forwarded to the page as an OrbitLifecycle call.
        c.pause();
        assertEquals("window.OrbitLifecycle && OrbitLifecycle('pause')", lastJs(a));
        c.resume();
        assertEquals("window.OrbitLifecycle && OrbitLifecycle('resume')", lastJs(a));
        final AtomicBoolean closed = new AtomicBoolean();
        // Swaps the private store field for a dynamic proxy that records close and forwards every
        // call to the real Store. Proxy only works for interfaces, so this relies on Store being
        // one.
        Field store = MainActivity.class.getDeclaredField("store");
        store.setAccessible(true);
        final Store real = (Store) store.get(a);
        store.set(a, Proxy.newProxyInstance(Store.class.getClassLoader(), new Class<?>[]{Store.class}, (p, m, args) -> {
            if (m.getName().equals("close")) closed.set(true);
            return m.invoke(real, args);
        }));
        // The controller is driven through pause and stop before destroy, following the lifecycle
        // order; the proxy must then have seen close.
        c.pause().stop().destroy();
        assertTrue(closed.get());
    }

    @Test public void windowControls() throws Exception {
        MainActivity a = start(true);
        // keepAwake sets and clears FLAG_KEEP_SCREEN_ON on the window.
        call(a, "keepAwake", true);
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        call(a, "keepAwake", false);
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // In touch mode, fullscreen locks the orientation to sensor landscape and sets the
        // fullscreen and hide-navigation UI flags; turning it off returns the orientation to
        // unspecified.
        call(a, "setFullscreen", true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
        int hide = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        assertEquals(hide, a.getWindow().getDecorView().getSystemUiVisibility() & hide);
        call(a, "setFullscreen", false);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, a.getRequestedOrientation());
        // exit does nothing in touch mode but finishes the activity in TV mode, where fullscreen
        // also leaves the orientation alone.
        call(a, "exit");
        assertFalse(a.isFinishing());

        MainActivity tv = start(false);
        call(tv, "setFullscreen", true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, tv.getRequestedOrientation());
        call(tv, "exit");
        assertTrue(tv.isFinishing());
    }

    @Test public void linksOpenInAnotherApp() throws Exception {
        MainActivity a = start(true);
        // openUrl hands the link to another app through ACTION_VIEW.
        call(a, "openUrl", "https://media.example/watch");
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://media.example/watch", view.getDataString());

        android.webkit.WebViewClient client = shadowOf(web(a)).getWebViewClient();
        // The client hands an http link to another app and consumes it (true), but lets the
        // bundled asset page load in place (false) without starting anything.
        assertTrue(client.shouldOverrideUrlLoading(web(a), request("http://media.example/help", "GET")));
        assertEquals("http://media.example/help", shadowOf(a).getNextStartedActivity().getDataString());
        assertFalse(client.shouldOverrideUrlLoading(web(a), request("file:///android_asset/www/index.html", "GET")));
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
