/*
 * Checks that the bundled page and the native side agree: the set of @JavascriptInterface method
 * names on the bridge must equal every OrbitNative.x name in index.html, so a bridge method the
 * page never calls fails as well. Every name guarded as window.X && in MainActivity.java must also
 * be defined in the page as function X(.
 */
package app.orbit.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.JavascriptInterface;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PageTest {

    /**
     * Collects group 1 of every match into a sorted set, so duplicates collapse and sets compare
     * regardless of order.
     */
    private static Set<String> find(String regex, String text) {
        Set<String> out = new TreeSet<>();
        Matcher m = Pattern.compile(regex).matcher(text);
        while (m.find()) out.add(m.group(1));
        return out;
    }

    /** The page calls every bridge method and nothing else, and defines every callback the app evaluates. */
    @Test public void pageAndBridgeMeet() throws Exception {
        MainActivity a = MainActivityTest.start(true);
        String page;
        try (InputStream in = a.getAssets().open("www/index.html")) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Object bridge = shadowOf(MainActivityTest.web(a)).getJavascriptInterface("OrbitNative");
        Set<String> exposed = new TreeSet<>();
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.isAnnotationPresent(JavascriptInterface.class)) exposed.add(m.getName());
        }
        assertEquals(exposed, find("OrbitNative\\.(\\w+)", page));

        // The source path is relative, so the test must run with the module root as its working
        // directory.
        String java = new String(Files.readAllBytes(Paths.get("src/main/java/app/orbit/tv/MainActivity.java")), StandardCharsets.UTF_8);
        Set<String> callbacks = find("window\\.(\\w+) &&", java);
        // Exactly six callback names are expected; adding or removing one means changing this
        // count.
        assertEquals(6, callbacks.size());
        for (String c : callbacks) assertTrue(c, page.contains("function " + c + "("));
    }
}
