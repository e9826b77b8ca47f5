package app.orbit.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static WebView web(MainActivity a) {
        ViewGroup content = a.findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    static MainActivity start(boolean touch) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, touch);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Calls a method of the OrbitNative bridge as the page would. */
    static Object call(MainActivity a, String name, Object... args) throws Exception {
        Object bridge = shadowOf(web(a)).getJavascriptInterface("OrbitNative");
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (!m.getName().equals(name)) continue;
            m.setAccessible(true);
            return m.invoke(bridge, args);
        }
        throw new NoSuchMethodException(name);
    }

    /** Runs the main looper until the app evaluates a script that calls fn, and returns it. */
    static String awaitJs(MainActivity a, String fn) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(web(a)).getLastEvaluatedJavascript();
            if (js != null && js.contains(fn + "(")) return js;
            Thread.sleep(50);
        }
        throw new AssertionError(fn + " was not called");
    }

    /** The start job: the app launches from its manifest, with its theme, provider and page. */
    @Test public void startsWithThePageForItsMode() throws Exception {
        MainActivity a = start(true);
        WebView w = web(a);
        assertEquals("file:///android_asset/www/index.html?mode=touch", shadowOf(w).getLastLoadedUrl());
        assertNotNull(shadowOf(w).getJavascriptInterface("OrbitNative"));
        assertTrue(w.getSettings().getUserAgentString().endsWith(" OrbitApp/1.0 (Mobile)"));
        TypedValue bg = new TypedValue();
        assertTrue(a.getTheme().resolveAttribute(android.R.attr.windowBackground, bg, true));
        assertEquals(0xFF06080D, bg.data);
        assertEquals("video/mp2t", a.getContentResolver().getType(Uri.parse("content://" + FilesProvider.AUTHORITY + "/a.ts")));
        a.getAssets().open("www/index.html").close();

        WebView tv = web(start(false));
        assertEquals("file:///android_asset/www/index.html?mode=tv", shadowOf(tv).getLastLoadedUrl());
        assertTrue(tv.getSettings().getUserAgentString().endsWith(" OrbitApp/1.0 (TV)"));
    }
}
