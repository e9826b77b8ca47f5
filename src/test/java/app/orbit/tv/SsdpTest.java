/*
 * Runs the app's SSDP scan with the orbit.ssdp.group system property pointing it at 127.0.0.1. One
 * test scans against the SsdpRenderer program, which runs as a separate JVM, and the other scans
 * with no responder.
 */
package app.orbit.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SsdpTest {
    private Process renderer;

    @Before public void pointAtThisMachine() { System.setProperty("orbit.ssdp.group", "127.0.0.1"); }

    @After public void stop() {
        System.clearProperty("orbit.ssdp.group");
        // The renderer loops forever, so it must be killed here.
        if (renderer != null) renderer.destroy();
    }

    private static JSONArray scan(MainActivity a) throws Exception {
        MainActivityTest.call(a, "ssdpScan", "s1", 1000);
        String js = MainActivityTest.awaitJs(a, "__ssdpDone");
        // Keeps what lies between "\"s1\"," (5 characters) and the closing parenthesis; for
        // example, a script ending __ssdpDone("s1",[...]) yields the [...] JSON array.
        return new JSONArray(js.substring(js.indexOf("\"s1\",") + 5, js.length() - 1));
    }

    /** The scan lists the stand-in renderer's answer, once, although the search is sent twice. */
    @Test public void scanFindsTheRenderer() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Runs the .java file directly with the launcher's source-file mode. The path is relative
        // to the working directory.
        renderer = new ProcessBuilder(java, "stubs/SsdpRenderer.java", "127.0.0.1").redirectErrorStream(true).start();
        // Reading the first line blocks until the socket is bound, so the scan cannot start too
        // early; since stderr is merged, a startup error would show here instead.
        String first = new BufferedReader(new InputStreamReader(renderer.getInputStream())).readLine();
        assertEquals("listening on 127.0.0.1:1900", first);

        JSONArray found = scan(MainActivityTest.start(true));
        assertEquals(1, found.length());
        assertTrue(found.getString(0), found.getString(0).contains("LOCATION: http://127.0.0.1:1900/"));
    }

    @Test public void scanWithNobodyAnsweringIsEmpty() throws Exception {
        assertEquals(0, scan(MainActivityTest.start(true)).length());
    }
}
