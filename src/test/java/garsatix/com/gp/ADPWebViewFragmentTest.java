/*
 * Exercises the web page fragment that fills each tab of MainActivity. It covers how the
 * fragment's WebViewClient routes links, how it answers HTTP auth, and what the androidAppProxy
 * JavaScript bridge does to the activity and preferences. It also covers how follow data read from
 * a page is stored and published, and how pull-to-refresh and full-screen web video change the
 * views. Every test starts a fresh activity through AppKit.main and reaches the WebView and its
 * clients through Robolectric shadows. Started intents are read one at a time with AppKit.next.
 */
package garsatix.com.gp;

import static garsatix.com.gp.AppKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ADPWebViewFragmentTest {
    private static final String UUID1 = "0f8fad5b-d9cb-469f-a165-70867728950e", UUID2 = "7c9e6679-7425-40de-944e-e07fc1f90ae7";

    /**
     * Calls the installed client's shouldOverrideUrlLoading directly. True means the fragment
     * handled the link itself and the WebView does not load it; false means the link loads in
     * place.
     */
    private static boolean route(Fragment f, String url) {
        return shadowOf(web(f)).getWebViewClient().shouldOverrideUrlLoading(web(f), url);
    }

    private static AppJavaScriptProxy proxy(Fragment f) {
        // Fetches the object registered under androidAppProxy, so tests can call the bridge
        // methods as page script would.
        return (AppJavaScriptProxy) shadowOf(web(f)).getJavascriptInterface("androidAppProxy");
    }

    @Test
    public void linksRouteToArticleFirstTabBrowserAndScreens() {
        MainActivity m = main();
        ADPWebViewFragment start = tab(m, 0);
        // A link on the app's own host with an article path is expected to open as a child article
        // page on top of the tab, not in the tab's own WebView.
        String a = "https://www.garsatix.se/nyheter/1.2345";
        assertTrue(route(start, a));
        ADPWebViewFragment art = article(start);
        assertEquals(a, loaded(art));
        assertEquals(View.VISIBLE, art.getView().findViewById(R.id.backButton).getVisibility());
        assertTrue(route(art, HOME)); // own home -> the first tab, its article stack popped
        assertNull(article(start));
        assertEquals(HOME, loaded(start));
        // A link to this partner host also opens as an article page, even though it is not the
        // app's own host.
        assertTrue(route(start, "https://www.plista.com/r/1"));
        assertEquals("https://www.plista.com/r/1", article(start).url);

        assertTrue(route(start, "https://example.org/p")); // opened in the browser, not here too
        // next removes the intent it returns, so every route that starts an activity is followed
        // by exactly one next call; otherwise later assertions would read an earlier intent.
        Intent i = next();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://example.org/p", i.getDataString());
        assertTrue(route(start, "mailto:red@garsatix.se"));
        assertEquals(Intent.ACTION_SENDTO, next().getAction());
        assertTrue(route(start, "tel:0701234567"));
        assertEquals(Intent.ACTION_DIAL, next().getAction());
        // The view query parameter picks the settings screen; the bare settings link with no query
        // opens the general Settings screen.
        assertTrue(route(start, "settings?view=push"));
        assertEquals(PushSettings.class.getName(), next().getComponent().getClassName());
        assertTrue(route(start, "settings?view=settings"));
        assertEquals(Settings.class.getName(), next().getComponent().getClassName());
        assertTrue(route(start, "settings"));
        assertEquals(Settings.class.getName(), next().getComponent().getClassName());
        // The return value of share is not checked; the chooser's wrapped intent carries the tab's
        // current URL, HOME, as its text.
        route(start, "share");
        i = next();
        assertEquals(Intent.ACTION_CHOOSER, i.getAction());
        assertEquals(HOME, ((Intent) i.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test // Link routing rules: what loads in place, video links, intent: fallback, pages that keep their links
    public void routingRules() {
        MainActivity m = main();
        ADPWebViewFragment start = tab(m, 0);
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web(start).getSettings().getMixedContentMode());
        assertFalse(route(start, HOME + "a/1.5?page=2")); // article with a query loads in place
        assertFalse(route(start, "https://www.worldoftulo.com/login")); // login service loads in place
        // Neither in-place load started an activity or pushed an article page.
        assertNull(next());
        assertNull(article(start));
        // The URL-encoded browser_fallback_url inside the intent: link is decoded and loaded in
        // the tab itself, as the check on loaded shows.
        assertTrue(route(start, "intent://scan/#Intent;scheme=zxing;package=none.example;S.browser_fallback_url=https%3A%2F%2Fexample.org%2Ffb;end"));
        assertEquals("https://example.org/fb", loaded(start));
        // A link to an .mp4 file starts a viewing intent typed video/mp4 instead of loading the
        // file.
        route(start, "https://cdn.example.org/v.mp4");
        assertEquals("video/mp4", next().getType());
        assertTrue(route(start, "https://app.ifragasatt.se/q"));
        ADPWebViewFragment partner = article(start);
        assertEquals("https://app.ifragasatt.se/q", partner.url);
        assertFalse(route(partner, "https://example.org/other")); // opened to load in the same page
        assertNull(next());
    }

    @Test // Sign-in: the app's own credentials go to its own domain only, other hosts are cancelled
    public void httpAuthOnlyForOwnDomain() {
        WebView w = web(tab(main(), 0));
        ArrayList<String> answers = new ArrayList<>();
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override public void proceed(String user, String password) { answers.add(user + ":" + password); }
            @Override public void cancel() { answers.add("cancel"); }
        };
        // Only the app's own host gets credentials; the host order fixes the order of the three
        // entries in answers.
        for (String host : new String[] {"tracker.example.org", "dev.example.org", "www.garsatix.se"}) {
            shadowOf(w).getWebViewClient().onReceivedHttpAuthRequest(w, handler, host, "realm");
        }
        assertEquals("[cancel, cancel, <AUTH_USERNAME>:www]", answers.toString());
    }

    @Test
    public void pageBridge() {
        MainActivity m = main();
        AppJavaScriptProxy p = proxy(tab(m, 0));
        // postMessage with "true" or "false" shows or hides the badge child of bar item 2.
        p.postMessage("true");
        assertTrue(badge(m, 2)); // the "follow" tab
        p.postMessage("false");
        assertFalse(badge(m, 2));
        // "true" hides the bottom bar and sets FLAG_FULLSCREEN on the window; "false" undoes both.
        p.fullscreen("true");
        assertEquals(View.GONE, bar(m).getVisibility());
        assertNotEquals(0, m.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        p.fullscreen("false");
        assertEquals(View.VISIBLE, bar(m).getVisibility());
        assertEquals(0, m.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // A marker URL is loaded first, so the assertion below can see that logging in reloaded
        // HOME in the tab.
        web(tab(m, 0)).loadUrl("about:old");
        // A JSON user object counts as a login: it sets the static UserLoggedIn flag and saves
        // user_loggedin as true.
        p.isLoggedIn("{\"id\":\"7\",\"first_name\":\"Eva\"}");
        assertTrue(MainApplication.UserLoggedIn);
        assertEquals(true, ADPPreferences.load(m, "user_loggedin", false));
        assertEquals(HOME, loaded(tab(m, 0))); // pages updated for the login
        // A followed tag is stored before logout so the test can see logout remove it, run exactly
        // one more tag sync, and publish no follow_tags collection.
        ADPPreferences.setStringArray(m, "follow_tags", new ArrayList<>(Collections.singletonList(UUID1)));
        // The matching log lines are counted before logout, so the new sync can be counted
        // exactly.
        int syncs = logCount("Batch", "user tag collections");
        p.isLoggedIn("false");
        assertFalse(MainApplication.UserLoggedIn);
        assertEquals(false, ADPPreferences.load(m, "user_loggedin", true));
        assertNull(ADPPreferences.getStringArray(m, "follow_tags"));
        assertEquals(syncs + 1, logCount("Batch", "user tag collections"));
        assertNull(published("follow_tags"));

        p.openArticle("/nyheter/1.99"); // a path opens on the current page's host
        assertEquals("https://www.garsatix.se/nyheter/1.99", article(tab(m, 0)).url);
        MainApplication._pushServ = null; // without a push provider logging out works too
        p.isLoggedIn("{\"id\":\"7\"}");
        p.isLoggedIn("false");
        assertFalse(MainApplication.UserLoggedIn);
    }

    @Test
    public void followDataSavedAndSyncedWhenChanged() {
        MainActivity m = main();
        WebView w = web(tab(m, 0));
        WebViewClient c = shadowOf(w).getWebViewClient();
        // Finishing a page on the app's own host makes the fragment evaluate script that reads
        // followData. The callback it passed is taken so the test can feed a result in by hand.
        c.onPageFinished(w, "https://www.garsatix.se/foljer");
        ValueCallback<String> follow = shadowOf(w).getLastEvaluatedJavascriptCallback();
        assertTrue(shadowOf(w).getLastEvaluatedJavascript().contains("followData"));
        // Afterwards the category map holds two entries, with UUID1 labelled Sport, and the tags
        // are exactly UUID1 and UUID2. The cat- prefix is therefore stripped from a key before it
        // is stored.
        String data = "{\"cat-" + UUID1 + "\":[1,true,\"Sport\"],\"x\":[2,false,\"Kultur\"],\"" + UUID2 + "\":[3,true,\"Hockey\"]}";
        follow.onReceiveValue(data);
        assertEquals("Sport", ADPPreferences.getStringMap(m, "follow_categories").get(UUID1));
        assertEquals(2, ADPPreferences.getStringMap(m, "follow_categories").size());
        ArrayList<String> tags = ADPPreferences.getStringArray(m, "follow_tags");
        Collections.sort(tags);
        assertEquals("[" + UUID1 + ", " + UUID2 + "]", tags.toString());
        // The tags in the last sync log line must equal the stored ones once both are sorted.
        assertEquals(tags.toString(), published("follow_tags"));
        int syncs = logCount("Batch", "user tag collections");
        follow.onReceiveValue(data); // unchanged: no new sync
        follow.onReceiveValue("null"); // logged out: nothing
        assertEquals(syncs, logCount("Batch", "user tag collections"));
        c.onPageFinished(w, "https://example.org/"); // other domains are not asked
        // assertSame shows that no new script callback was registered for the other domain.
        assertSame(follow, shadowOf(w).getLastEvaluatedJavascriptCallback());
    }

    @Test
    public void swipeReloadsAndWebVideoFullscreenHidesBar() throws Exception {
        MainActivity m = main();
        ADPWebViewFragment f = tab(m, 0);
        // webviewWrapper is the container that takes the pull gesture. The drag from y 50 to 650
        // in 20-pixel steps is long enough to start a refresh, as the reload count shows.
        View swipe = f.getView().findViewById(R.id.webviewWrapper);
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        for (int y = 70; y <= 650; y += 20) swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 650, 0));
        // Runs a second of posted work so the refresh animation has started before it is ended by
        // hand.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // the spinner's animation ends on a drawn frame, which Robolectric does not draw: end it as the frame would
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        ViewGroup g = (ViewGroup) swipe;
        // The spinner is whichever of the first two children is not the WebView, so the test does
        // not depend on child order.
        end.invoke(g.getChildAt(0) == web(f) ? g.getChildAt(1) : g.getChildAt(0)); // the spinner
        // Ending the animation completes the refresh, which the fragment answers with exactly one
        // WebView reload.
        assertEquals(1, shadowOf(web(f)).getReloadInvocations());

        WebChromeClient chrome = shadowOf(web(f)).getWebChromeClient();
        FrameLayout custom = new FrameLayout(m);
        VideoView video = new VideoView(m);
        custom.addView(video);
        // The VideoView is focused inside the custom view; the test then expects the fragment to
        // have set the completion listener it calls below.
        video.requestFocus();
        boolean[] hidden = {false};
        // The callback records whether the page was told that the custom view is gone.
        chrome.onShowCustomView(custom, () -> hidden[0] = true);
        assertEquals(View.GONE, web(f).getVisibility());
        assertEquals(View.GONE, bar(m).getVisibility());
        assertEquals(View.VISIBLE, f.getView().findViewById(R.id.video).getVisibility());
        shadowOf(video).getOnCompletionListener().onCompletion(null); // the video ends
        assertTrue(hidden[0]);
        assertEquals(View.VISIBLE, web(f).getVisibility());
        assertEquals(View.VISIBLE, bar(m).getVisibility());
        assertEquals(View.GONE, f.getView().findViewById(R.id.video).getVisibility());
        hidden[0] = false;
        chrome.onShowCustomView(new FrameLayout(m), () -> hidden[0] = true); // nothing focused in it yet
        assertEquals(View.GONE, bar(m).getVisibility());
        // Here no video can complete, so hiding comes from onHideCustomView, which must also call
        // the page's callback and bring back the bar.
        chrome.onHideCustomView();
        assertTrue(hidden[0]);
        assertEquals(View.VISIBLE, bar(m).getVisibility());
    }
}
