/*
 * Tests how MainApplication fetches, compares and saves the toolbar config, how
 * getObjectFromJSONObject walks config paths, and how ADPPreferences stores typed values. For each
 * test a local HTTP server returns a one-tab config whose Last-Modified header is offset from now
 * by the hours given in the request path. The logging level is raised to 3 before each test and
 * reset to 0 after it, because several tests wait for log lines to know that a background fetch
 * has finished.
 */
package garsatix.com.gp;

import static garsatix.com.gp.AppKit.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {
    private static final String NEW = "[{\"title\":\"Ny\",\"icon\":\"icon-stamp-podd\",\"url\":\"https://www.garsatix.se/ny\",\"name\":\"ny\"}]";
    private final Application app = RuntimeEnvironment.getApplication();
    private final File saved = new File(app.getFilesDir(), MainApplication.TOOLBAR_CONFIG);
    private HttpServer server;
    private String base;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> { // the path gives the Last-Modified offset from now in hours
            // HTTP date format in GMT with US locale, so day and month names are the English ones
            // the header needs.
            SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("GMT"));
            // Example: path "/1" dates the copy one hour after now and "/-1" one hour before.
            long hours = Long.parseLong(x.getRequestURI().getPath().substring(1));
            x.getResponseHeaders().add("Last-Modified", f.format(new Date(System.currentTimeMillis() + hours * 3600000)));
            byte[] body = NEW.getBytes("UTF-8");
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        set(MainApplication.class, "_loggingLevel", 3);
    }

    @After
    public void stop() throws Exception {
        server.stop(0);
        set(MainApplication.class, "_loggingLevel", 0);
    }

    private String savedText() throws Exception {
        return new String(Files.readAllBytes(saved.toPath()), "UTF-8");
    }

    private void waitForLog(String tag, String prefix, int count) throws Exception {
        // Polls every 50 ms, up to about 5 seconds, until enough matching lines exist, then waits
        // 100 ms more before the caller reads the file; it returns quietly on timeout.
        for (int i = 0; i < 100 && logCount(tag, prefix) < count; i++) Thread.sleep(50);
        Thread.sleep(100);
    }

    @Test
    public void newerServerCopyReplacesSavedToolbarForNextStart() throws Exception {
        Files.write(saved.toPath(), "[]".getBytes());
        // The saved copy is dated two hours back and the server's copy one hour ahead, so the
        // server copy is newer.
        saved.setLastModified(System.currentTimeMillis() - 7200000);
        ((JSONObject) get(MainApplication.class, "_config")).put("configUrl", base + "1");
        assertEquals(1, bar(main()).getChildCount()); // built from the saved copy, then updated
        waitForLog("MainApplication", "Saving toolbar", 1);
        assertEquals(NEW, savedText());
        // The next start reads the replaced file, so tab 1 is now the server's single tab.
        MainActivity next = main();
        assertEquals("Ny", title(next, 1));
    }

    @Test // GetToolbarConfigTask: an older copy is not saved; an unreachable URL is logged, nothing saved
    public void olderOrUnreachableConfigNotSaved() throws Exception {
        Files.write(saved.toPath(), "[]".getBytes());
        // Path -1 gives a Last-Modified an hour before now, older than the file just written, so
        // the saved text stays "[]".
        new GetToolbarConfigTask(app).execute(base + "-1");
        waitForLog("MainApplication", "Save toolbar", 1);
        assertEquals("[]", savedText());
        // With the server stopped the fetch fails, which must be logged exactly once.
        server.stop(0);
        new GetToolbarConfigTask(app).execute(base + "2");
        waitForLog("GetToolbarConfigTask", "Fetching toolbar config failed", 1);
        assertEquals(1, logCount("GetToolbarConfigTask", "Fetching toolbar config failed"));
        assertEquals("[]", savedText());
    }

    @Test // saveToolbarConfig writes only over an existing, older file
    public void saveToolbarConfigNewerOnly() throws Exception {
        // t0 is used only as a file time and as the base for the offsets below.
        long t0 = 1600000000000L;
        MainApplication.saveToolbarConfig(app, NEW, t0);
        assertFalse(saved.exists());
        Files.write(saved.toPath(), "[]".getBytes());
        saved.setLastModified(t0);
        // Both an older time and an equal time keep the file, so only a strictly newer time
        // replaces it.
        MainApplication.saveToolbarConfig(app, NEW, t0 - 1000);
        MainApplication.saveToolbarConfig(app, NEW, t0);
        assertEquals("[]", savedText());
        MainApplication.saveToolbarConfig(app, NEW, t0 + 1000);
        assertEquals(NEW, savedText());
    }

    @Test // getObjectFromJSONObject: dotted paths, one index per segment, null for what is not there
    public void configLookupPathsAndIndexes() {
        assertEquals("Sport", MainApplication.getObjectFromJSONObject("push.tags[1].label", null));
        assertEquals(false, MainApplication.getObjectFromJSONObject("push.tags[2].defaultEnabled", null));
        assertEquals(0, MainApplication.getObjectFromJSONObject("debug.loggingLevel", null));
        // A null second argument searches the static config; passing the sifo object searches only
        // inside it, so homeUrl is not found there.
        JSONObject sifo = (JSONObject) MainApplication.getObjectFromJSONObject("sifo", null);
        assertEquals("garsatix-cpid", MainApplication.getObjectFromJSONObject("cpid", sifo));
        assertNull(MainApplication.getObjectFromJSONObject("homeUrl", sifo));
        // An out-of-range index, a non-numeric index, a missing key and a missing parent all give
        // null rather than throwing.
        assertNull(MainApplication.getObjectFromJSONObject("push.tags[3].tag", null));
        assertNull(MainApplication.getObjectFromJSONObject("push.tags[x].tag", null));
        assertNull(MainApplication.getObjectFromJSONObject("push.nothing", null));
        assertNull(MainApplication.getObjectFromJSONObject("nothing.deeper", null));
    }

    @Test // ADPPreferences: the default's type picks what is read; other types are neither stored nor read
    public void preferencesTypedLoad() {
        ADPPreferences.save(app, "b", true);
        ADPPreferences.save(app, "s", "x");
        ADPPreferences.save(app, "i", 5);
        assertEquals(true, ADPPreferences.load(app, "b", false));
        assertEquals("x", ADPPreferences.load(app, "s", "d"));
        assertEquals("d", ADPPreferences.load(app, "missing", "d"));
        assertEquals(7, ADPPreferences.load(app, "i", 7));
        // The Integer save wrote nothing, as the default shared preferences show directly.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("i"));
        ADPPreferences.remove(app, "s");
        assertEquals("gone", ADPPreferences.load(app, "s", "gone"));
        // Storing a null array leaves nothing to read, so getStringArray returns null.
        ADPPreferences.setStringArray(app, "a", null);
        assertNull(ADPPreferences.getStringArray(app, "a"));
    }
}
