/*
 * Robolectric tests of push setup. They check what the app logs to Batch at start, and how
 * PushService.Configure turns a tags config and saved preferences into an on or off notification
 * type and a published tag list. They also cover how PushSettings and Settings show and save the
 * switches, and how BatchPushNotificationInterceptor words and routes follow pushes. Checks read
 * the last log entry per call with lastLog and the published values with published, both from
 * AppKit.
 */
package garsatix.com.gp;

import static garsatix.com.gp.AppKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * The setNotificationsType log lines for push on and push off: ON lists every type, OFF only
     * NONE.
     */
    private static final String ON = "setNotificationsType [NONE, SOUND, VIBRATE, LIGHTS, ALERT]", OFF = "setNotificationsType [NONE]";
    private final Application app = RuntimeEnvironment.getApplication();

    /** "label:checked" of each tag switch row, e.g. "Nyheter:true Sport:false". */
    private static String rows(AppCompatActivity a) {
        // Each child of viewPushTags is one row with a label and a switch; a disabled switch adds
        // (off), as in Nyheter:true(off), and no rows give an empty string.
        ViewGroup tags = a.findViewById(R.id.viewPushTags);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < tags.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) tags.getChildAt(i);
            Switch s = row.findViewById(R.id.togglePushTagEnabled);
            sb.append(i > 0 ? " " : "").append(((TextView) row.findViewById(R.id.txtPushTagEnabled)).getText())
                    .append(':').append(s.isChecked()).append(s.isEnabled() ? "" : "(off)");
        }
        return sb.toString();
    }

    private static Switch tagSwitch(AppCompatActivity a, int i) {
        return ((ViewGroup) a.findViewById(R.id.viewPushTags)).getChildAt(i).findViewById(R.id.togglePushTagEnabled);
    }

    /**
     * A null argument is stored in the bundle as a null string, which the bad-payload case relies
     * on.
     */
    private static Notification intercept(String msg, String aps, String follows) {
        Context c = RuntimeEnvironment.getApplication();
        Bundle push = new Bundle();
        push.putString("msg", msg);
        push.putString("url", "https://www.garsatix.se/sport/1.7");
        push.putString("aps", aps);
        push.putString("follows", follows);
        return new BatchPushNotificationInterceptor().getPushNotificationCompatBuilder(c, new NotificationCompat.Builder(c, "push"), push, 1).build();
    }

    private static String text(Notification n) {
        CharSequence t = n.extras.getCharSequence(Notification.EXTRA_TEXT);
        return t == null ? null : t.toString();
    }

    @Test
    public void configuredTagsSubscribedPublishedOnStartDeviceIdSaved() {
        // These entries exist before any activity is built, so they come from application start.
        assertEquals("setConfig apiKey=garsatix-push-demo-key", lastLog("Batch", "setConfig"));
        assertEquals(ON, lastLog("Batch", "setNotificationsType"));
        MainActivity m = main();
        assertEquals("[nyheter, sport]", published("push_categories")); // "noje" is off by default
        assertFalse(((String) ADPPreferences.load(m, "deviceid", "")).isEmpty());
    }

    @Test // PushService.Configure: tags without "tag" skipped, missing default counts on, no tag on or master off disables
    public void configureCountsTagsAndEnablesOrDisables() throws Exception {
        PushService push = MainApplication._pushServ;
        // Worked through: nyheter starts off and sport has no default so counts as on. With one
        // tag on the type is ON, and onStart publishes [sport].
        JSONObject conf = new JSONObject("{\"tags\":[{\"tag\":\"nyheter\",\"defaultEnabled\":false},{\"label\":\"x\"},null,{\"tag\":\"sport\"}]}");
        push.Configure(conf);
        assertEquals(ON, lastLog("Batch", "setNotificationsType"));
        push.onStart();
        assertEquals("[sport]", published("push_categories"));
        // Saving sport off leaves no tag on, so the same config gives OFF.
        ADPPreferences.save(app, "push-tag-sport-enabled", false);
        push.Configure(conf);
        assertEquals(OFF, lastLog("Batch", "setNotificationsType"));
        // With nyheter on but the master push-enabled off, the type is still OFF. Turning the
        // master back on gives ON and [nyheter], since sport stays off.
        ADPPreferences.save(app, "push-tag-nyheter-enabled", true);
        ADPPreferences.save(app, "push-enabled", false);
        push.Configure(conf);
        assertEquals(OFF, lastLog("Batch", "setNotificationsType"));
        ADPPreferences.save(app, "push-enabled", true);
        push.Configure(conf);
        assertEquals(ON, lastLog("Batch", "setNotificationsType"));
        push.onStart();
        assertEquals("[nyheter]", published("push_categories"));
    }

    @Test
    public void pushSettingsSwitchesSavedAndApplied() {
        PushSettings s = Robolectric.buildActivity(PushSettings.class).setup().get();
        Switch master = s.findViewById(R.id.togglePushEnabled);
        assertTrue(master.isChecked());
        assertEquals("Nyheter:true Sport:true Nöje:false", rows(s));
        // Tapping the second row, Sport, turns it off, sets its text to Av and saves
        // push-tag-sport-enabled false.
        tagSwitch(s, 1).performClick();
        assertEquals("Av", tagSwitch(s, 1).getText().toString());
        assertEquals(false, ADPPreferences.load(app, "push-tag-sport-enabled", true));
        main(); // the next start publishes the change
        assertEquals("[nyheter]", published("push_categories"));
        // Turning the master off saves push-enabled false, logs OFF, and disables every row while
        // keeping its checked state.
        master.performClick();
        assertEquals(false, ADPPreferences.load(app, "push-enabled", true));
        assertEquals(OFF, lastLog("Batch", "setNotificationsType"));
        assertEquals("Nyheter:true(off) Sport:false(off) Nöje:false(off)", rows(s));
        shadowOf(s).clickMenuItem(R.id.done);
        assertTrue(s.isFinishing());
    }

    @Test
    public void settingsShowIdVersionAndSwitches() {
        // MainActivity starts first so the device id is saved before Settings shows it.
        MainActivity m = main();
        Settings s = Robolectric.buildActivity(Settings.class).setup().get();
        assertEquals(ADPPreferences.load(m, "deviceid", ""), ((TextView) s.findViewById(R.id.txtPushId)).getText().toString());
        assertEquals("1.1.0", ((TextView) s.findViewById(R.id.txtVersionNumber)).getText().toString());
        Switch master = s.findViewById(R.id.togglePushEnabled);
        master.performClick();
        assertEquals("Nyheter:true(off) Sport:true(off) Nöje:false(off)", rows(s));
        assertEquals(OFF, lastLog("Batch", "setNotificationsType"));
        master.performClick();
        assertEquals("Nyheter:true Sport:true Nöje:false", rows(s));
        assertEquals(ON, lastLog("Batch", "setNotificationsType"));
        // The third row, Nöje, is off by default; one tap saves it on and shows På.
        tagSwitch(s, 2).performClick();
        assertEquals(true, ADPPreferences.load(app, "push-tag-noje-enabled", false));
        assertEquals("På", tagSwitch(s, 2).getText().toString());
        shadowOf(s).clickMenuItem(R.id.done);
        assertTrue(s.isFinishing());
    }

    @Test // Without a push provider both settings screens open, with no id and no tag switches
    public void settingsScreensOpenWithoutPushProvider() {
        // With MainApplication's static push service set to null, both screens run with no
        // provider.
        MainApplication._pushServ = null;
        Settings s = Robolectric.buildActivity(Settings.class).setup().get();
        assertEquals("", ((TextView) s.findViewById(R.id.txtPushId)).getText().toString());
        assertEquals("", rows(s));
        assertEquals("", rows(Robolectric.buildActivity(PushSettings.class).setup().get()));
    }

    @Test
    public void followPushNamesFollowedCategoriesAndOpensMainWithUrl() {
        assertTrue(lastLog("Batch", "setNotificationInterceptor").contains("BatchPushNotificationInterceptor"));
        HashMap<String, String> cats = new HashMap<>();
        cats.put("3", "Sport");
        cats.put("7", "Kultur");
        ADPPreferences.setStringMap(app, "follow_categories", cats);
        // follows lists ids 3, 9 and 7; 9 is not in the saved map, so the text names Sport and
        // Kultur in follows order.
        Notification n = intercept("Mål i derbyt", "{\"category\":\"follow\"}", "[\"3\",\"9\",\"7\"]");
        assertEquals("Mål i derbyt · Du följer Sport, Kultur", text(n));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // The content intent targets MainActivity; starting it opens the push URL in the first
        // tab's article.
        assertEquals("https://www.garsatix.se/sport/1.7", article(tab(start(open).get(), 0)).url);
    }

    @Test // interceptor rules: only follow pushes get text, unknown ids give no suffix, a bad payload still opens
    public void interceptorFollowTextRules() {
        HashMap<String, String> cats = new HashMap<>();
        cats.put("3", "Sport");
        ADPPreferences.setStringMap(app, "follow_categories", cats);
        // A news push gets no text at all. FOLLOW in capitals still counts as a follow push, but
        // with only the unknown id 8 the text is the bare message.
        assertNull(text(intercept("Nytt", "{\"category\":\"news\"}", "[\"3\"]")));
        assertEquals("Nytt", text(intercept("Nytt", "{\"category\":\"FOLLOW\"}", "[\"8\"]")));
        assertEquals("Nytt · Du följer Sport", text(intercept("Nytt", "{\"category\":\"follow\"}", "[\"3\"]")));
        // With null aps and follows, the notification is still built and its content intent
        // carries the url extra.
        Notification bad = intercept("Nytt", null, null);
        assertEquals("https://www.garsatix.se/sport/1.7", shadowOf(bad.contentIntent).getSavedIntent().getStringExtra("url"));
    }
}
