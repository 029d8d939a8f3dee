/*
 * Gives the app tests one way to start MainActivity with reset static state, and read back what
 * the activity shows. That covers tab fragments by index, a tab's top article page, a fragment's
 * WebView and last loaded URL, bottom bar items, started intents, and Robolectric log lines.
 * published parses the last tag-sync log line; get and set reach private static fields by
 * reflection.
 */
package garsatix.com.gp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.lang.reflect.Field;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** Shared helpers of the app tests: start MainActivity, find its tabs, pages and what they loaded. */
final class AppKit {
    static final String HOME = "https://www.garsatix.se/";

    static ActivityController<MainActivity> start(Intent intent) {
        // These statics survive between activities in one test run, so they are cleared before
        // each start.
        MainApplication.UserLoggedIn = false;
        MainActivity.refreshAndReset = false;
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Idling runs work posted during setup, so the first tab has loaded by the time this
        // returns.
        ShadowLooper.idleMainLooper();
        return c;
    }

    static MainActivity main() {
        return start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).get();
    }

    static ADPWebViewFragment tab(MainActivity m, int i) {
        // Relies on the fragment manager listing tab fragments in tab order, each an
        // ADPWebViewFragment.
        return (ADPWebViewFragment) m.getSupportFragmentManager().getFragments().get(i);
    }

    /** The page on top of a tab's article stack, or null. */
    static ADPWebViewFragment article(ADPWebViewFragment tab) {
        // Pending child transactions run first, so an article page pushed or popped by the last
        // call is already visible here.
        tab.getChildFragmentManager().executePendingTransactions();
        List<Fragment> l = tab.getChildFragmentManager().getFragments();
        return l.isEmpty() ? null : (ADPWebViewFragment) l.get(l.size() - 1);
    }

    static WebView web(Fragment f) {
        return f.getView().findViewById(R.id.webview);
    }

    static String loaded(Fragment f) {
        return shadowOf(web(f)).getLastLoadedUrl();
    }

    static ViewGroup bar(MainActivity m) {
        return m.findViewById(R.id.bottom_navigation);
    }

    static String title(MainActivity m, int i) {
        // Each bar item is a ViewGroup whose first child is the title TextView and whose second is
        // the badge that badge checks.
        return ((TextView) ((ViewGroup) bar(m).getChildAt(i)).getChildAt(0)).getText().toString();
    }

    static boolean badge(MainActivity m, int i) {
        return ((ViewGroup) bar(m).getChildAt(i)).getChildAt(1).getVisibility() == View.VISIBLE;
    }

    static Intent next() {
        // Each call removes and returns the oldest unread started intent, or null once none are
        // left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static String lastLog(String tag, String prefix) {
        String found = null;
        // found is overwritten on each match, so the last matching message wins.
        for (ShadowLog.LogItem i : ShadowLog.getLogsForTag(tag)) if (i.msg.startsWith(prefix)) found = i.msg;
        return found;
    }

    static int logCount(String tag, String prefix) {
        int n = 0;
        for (ShadowLog.LogItem i : ShadowLog.getLogsForTag(tag)) if (i.msg.startsWith(prefix)) n++;
        return n;
    }

    /** The tags published in one Batch tag collection by the last save, e.g. "[nyheter, sport]" sorted. */
    static String published(String collection) {
        String msg = lastLog("Batch", "user tag collections");
        // Example: for a message containing "follow_tags=[b, a]", the text after "follow_tags=["
        // up to the next ']' is "b, a". It is split on ", " and sorted, giving "[a, b]"; with no
        // message or no such collection the result is null.
        int at = msg == null ? -1 : msg.indexOf(collection + "=[");
        if (at < 0) return null;
        String[] tags = msg.substring(at + collection.length() + 2, msg.indexOf(']', at)).split(", ");
        java.util.Arrays.sort(tags);
        return java.util.Arrays.toString(tags);
    }

    static Object get(Class<?> c, String name) throws Exception {
        // Static fields only: passing null to get and set means no instance is used.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    private AppKit() {
    }
}
