/*
 * Tests MainActivity and SplashActivity end to end. The tests cover splash timing, building the
 * bottom bar and tabs from the saved toolbar file or the bundled asset, and looking up tabs by
 * name. They also cover opening article pages from an extra, a push payload or a view URI, the
 * order of back presses, the four-hour reset on resume, and the rating prompt and analytics setup
 * taken from config. Saved toolbar state lives in toolbar_config.json in the app's files
 * directory, which tests write before starting the activity.
 */
package garsatix.com.gp;

import static garsatix.com.gp.AppKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File saved = new File(app.getFilesDir(), "toolbar_config.json");

    @Test
    public void splashOpensMainAfterOneSecond() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Half the delay starts nothing yet; the second half reaches one second and the main
        // intent appears.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertNull(next());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void tabsFromSavedConfigLoadWhenFirstShown() throws Exception {
        // Two saved entries give three bar items, with Start ahead of the saved ones.
        Files.write(saved.toPath(), ("[{\"title\":\"Ett\",\"icon\":\"icon-stamp-podd\",\"url\":\"https://www.garsatix.se/ett\",\"name\":\"ett\"},"
                + "{\"title\":\"Två\",\"icon\":\"icon-stamp-boll\",\"url\":\"https://www.garsatix.se/tva\",\"name\":\"tva\"}]").getBytes("UTF-8"));
        MainActivity m = main();
        assertEquals(3, bar(m).getChildCount());
        assertEquals("Start Ett Två", title(m, 0) + " " + title(m, 1) + " " + title(m, 2));
        assertEquals(HOME, loaded(tab(m, 0)));
        // Tabs load lazily: tab 2 has no URL until its bar item is clicked.
        assertNull(loaded(tab(m, 2)));
        bar(m).getChildAt(2).performClick();
        assertEquals(2, ((ViewPager) m.findViewById(R.id.view_pager)).getCurrentItem());
        assertEquals("https://www.garsatix.se/tva", loaded(tab(m, 2)));
        // The marker URL lets the second visit below be seen not to reload the tab.
        web(tab(m, 2)).loadUrl("about:seen");
        bar(m).getChildAt(0).performClick();
        bar(m).getChildAt(2).performClick();
        assertEquals("about:seen", loaded(tab(m, 2))); // loaded once
        bar(m).getChildAt(2).performClick(); // tapping the active tab reloads it
        assertEquals("https://www.garsatix.se/tva", loaded(tab(m, 2)));
    }

    @Test // Tab config rules: asset when nothing is saved (and saved then), the asset again when forceLoadConfig
    public void toolbarSource() throws Exception {
        MainActivity m = main();
        // With no saved file the bundled asset gives four items and is then written to the saved
        // file.
        assertEquals(4, bar(m).getChildCount());
        assertTrue(new String(Files.readAllBytes(saved.toPath()), "UTF-8").contains("Nyhetsshowen"));
        // An empty saved list leaves a single item, so a saved file takes precedence over the
        // asset.
        Files.write(saved.toPath(), "[]".getBytes());
        assertEquals(1, bar(main()).getChildCount());
        ((JSONObject) get(MainApplication.class, "_config")).put("forceLoadConfig", true);
        assertEquals(4, bar(main()).getChildCount());
        assertTrue(new String(Files.readAllBytes(saved.toPath()), "UTF-8").contains("Nyhetsshowen"));
    }

    @Test // ADPViewPagerAdapter.getIndexOfFragment: the page by name, case ignored, -1 for none
    public void tabIndexByName() {
        ADPViewPagerAdapter a = (ADPViewPagerAdapter) ((ViewPager) main().findViewById(R.id.view_pager)).getAdapter();
        assertEquals(0, a.getIndexOfFragment("START"));
        assertEquals(2, a.getIndexOfFragment("follow"));
        assertEquals(-1, a.getIndexOfFragment("nothing"));
    }

    @Test
    public void urlPushAndDataUriOpenArticleOnStartTab() {
        String a = "https://www.garsatix.se/nyheter/1.100";
        // The url extra opens that article on the start tab and loads it in the article's own
        // WebView.
        ActivityController<MainActivity> c = start(new Intent(app, MainActivity.class).putExtra("url", a));
        assertEquals(a, article(tab(c.get(), 0)).url);
        assertEquals(a, loaded(article(tab(c.get(), 0))));

        Bundle push = new Bundle();
        push.putString("url", "https://www.garsatix.se/sport/1.200");
        // A push payload arriving as a new intent on the running activity replaces the article
        // instead of stacking it, leaving exactly one child fragment.
        c.pause().stop().newIntent(new Intent(app, MainActivity.class).putExtra("batchPushPayload", push)).restart().start().resume();
        assertEquals("https://www.garsatix.se/sport/1.200", article(tab(c.get(), 0)).url);
        assertEquals(1, tab(c.get(), 0).getChildFragmentManager().getFragments().size());

        // A custom-scheme URI carries the article in its url query parameter, while a plain web
        // URI on the app host is opened directly.
        MainActivity m = start(new Intent(Intent.ACTION_VIEW, Uri.parse("garsatix://open?url=https://www.garsatix.se/x/1.300"))).get();
        assertEquals("https://www.garsatix.se/x/1.300", article(tab(m, 0)).url);
        m = start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.garsatix.se/y/1.400"))).get();
        assertEquals("https://www.garsatix.se/y/1.400", article(tab(m, 0)).url);
    }

    @Test
    public void backPopsArticleThenGoesToFirstTabThenLeaves() {
        MainActivity m = start(new Intent(app, MainActivity.class).putExtra("url", "https://www.garsatix.se/a/1.1")).get();
        ((AppJavaScriptProxy) shadowOf(web(tab(m, 0))).getJavascriptInterface("androidAppProxy")).fullscreen("true");
        assertEquals(View.GONE, bar(m).getVisibility());
        m.onBackPressed();
        assertNull(article(tab(m, 0)));
        assertEquals(View.VISIBLE, bar(m).getVisibility());
        // From tab 2 with no article, back returns to the first tab; back on the first tab then
        // finishes the activity.
        bar(m).getChildAt(2).performClick();
        m.onBackPressed();
        assertEquals(0, ((ViewPager) m.findViewById(R.id.view_pager)).getCurrentItem());
        assertFalse(m.isFinishing());
        m.onBackPressed();
        assertTrue(m.isFinishing());
    }

    @Test
    public void resumeAfterFourHoursMarksLoadedPagesToReset() throws Exception {
        ActivityController<MainActivity> c = start(new Intent(app, MainActivity.class));
        c.pause();
        set(MainActivity.class, "pauseTime", (int) get(MainActivity.class, "pauseTime") - 239 * 60000);
        c.resume();
        assertFalse(tab(c.get(), 0).shouldReset);
        c.pause();
        set(MainActivity.class, "pauseTime", (int) get(MainActivity.class, "pauseTime") - 240 * 60000);
        c.resume();
        assertTrue(tab(c.get(), 0).shouldReset);
        assertFalse(tab(c.get(), 1).shouldReset); // never shown, not loaded
        // With a marker URL loaded and no article open, back reloads HOME in the marked tab and
        // clears shouldReset.
        web(tab(c.get(), 0)).loadUrl("about:old");
        c.get().onBackPressed(); // the reset page reloads
        assertEquals(HOME, loaded(tab(c.get(), 0)));
        assertFalse(tab(c.get(), 0).shouldReset);
    }

    @Test
    public void ratingPromptAndAudienceMeasurementFromConfig() throws Exception {
        set(com.vorlonsoft.android.rate.AppRate.class, "singleton", null); // the library's singleton outlives a test
        // Installing the Play services package and seeding the rating library's install date and
        // launch count set the conditions under which the test expects the rating dialog.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
        app.getSharedPreferences("androidrate_pref_file", 0).edit()
                .putLong("androidrate_install_date", 1L)
                .putInt("androidrate_launch_times", 2).commit();
        main();
        assertNotNull(ShadowDialog.getLatestDialog());
        // Analytics setup is checked only through its logged messages, with the cpid and
        // application name taken from config.
        assertTrue(lastLog("TSMobileAnalytics", "createInstance").contains("cpId=garsatix-cpid applicationName=Garsatix"));
        assertEquals("sendTag native", lastLog("TSMobileAnalytics", "sendTag"));
    }
}
