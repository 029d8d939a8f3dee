/*
 * Application subclass that, when the process starts, registers an icon font with Iconics and
 * reads application.json from the assets into a static JSON config. From that config it sets
 * process-wide values: logging level, push setup, home URL, domain and a user-agent suffix. Every
 * field is static, so other classes read these values directly once onCreate has run.
 * getObjectFromJSONObject walks dotted key paths through the config, and log prints only when the
 * configured level allows it. saveToolbarConfig and enableDisableView are standalone helpers that
 * do not depend on the config.
 */
package garsatix.com.gp;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.batch.android.Batch;
import com.mikepenz.iconics.Iconics;
import com.mikepenz.iconics.typeface.GenericFont;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class MainApplication extends Application {

    /**
     * Set in onCreate. getFilePath and the preference save in init dereference it, so they can
     * only run after onCreate.
     */
    private static Application _this;
    /**
     * Starts as an empty object, so if the asset fails to load, every lookup finds no keys and
     * returns null.
     */
    private static JSONObject _config = new JSONObject();
    /**
     * Starts at 0, which silences log, until init reads debug.loggingLevel. Compared as an unboxed
     * int in log and init.
     */
    private static Integer _loggingLevel = 0;
    private static final String TAG = "MainApplication";
    public static final String TOOLBAR_CONFIG = "toolbar_config.json";
    public static String domain = "";
    public static String userAgentString = "";
    /**
     * Stays null when the config has no push section.
     */
    public static PushService _pushServ;
    /**
     * Either 0, when the config has no push section, or PUSH_PROVIDER_BATCHCOM.
     */
    public static int _pushProvider;
    public static String homeUrl;
    private static ConnectivityManager _connMgr;
    public static boolean UserLoggedIn;
    public static final int PUSH_PROVIDER_BATCHCOM = 10004;

    @Override
    public void onCreate() {
        super.onCreate();
        registerFonts();
        _connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Must come before init, which passes _this to ADPPreferences and PushService.
        _this = this;
        init();
    }

    private void init() {
        // Must run first, because every lookup below reads _config.
        loadApplicationConfiguration();
        Object loggingLevel = MainApplication.getObjectFromJSONObject("debug.loggingLevel", null);
        if (loggingLevel != null) {
            // The cast needs the JSON value to be a number that org.json parsed as an Integer. A
            // quoted "3" would fail the cast.
            _loggingLevel = ((Integer) loggingLevel);
            // Persisted under "loggingLevel" so the value is also available outside this class.
            ADPPreferences.save(_this.getApplicationContext(), "loggingLevel", _loggingLevel);
        }

        int provider = 0;
        Object pushMap = MainApplication.getObjectFromJSONObject("push", null);
        if (pushMap != null) {
            // The interceptor is installed before PushService is built with the same push section.
            Batch.Push.setNotificationInterceptor(new BatchPushNotificationInterceptor());
            provider = MainApplication.PUSH_PROVIDER_BATCHCOM;
        }
        _pushProvider = provider;
        if (pushMap != null) {
            // Logging in PushService is turned on whenever the level is above 0.
            _pushServ = new PushService(_this, provider, (JSONObject) pushMap, (_loggingLevel > 0));
        }
        // homeUrl and domain must be present. A missing key makes the lookup return null, and
        // toString then throws during startup.
        homeUrl = MainApplication.getObjectFromJSONObject("homeUrl", null).toString();
        domain = MainApplication.getObjectFromJSONObject("domain", null).toString();
        // Starts with a space, so appending it to another user-agent string keeps the two parts
        // separated. The app name and version name come from SystemUtil.
        userAgentString = " " + SystemUtil.getAppName(this) + " SLM " + SystemUtil.getVersionName(this) + " SLMV24";
    }

    /**
     * Reads the whole asset with a single read, using a buffer sized by available(). Any
     * exception, such as a missing asset or malformed JSON, is only logged and leaves _config
     * unchanged.
     */
    private void loadApplicationConfiguration() {
        AssetManager assets = getAssets();
        try {
            InputStream stream = assets.open("application.json");
            int size = stream.available();
            byte[] buffer = new byte[size];
            stream.read(buffer);
            stream.close();
            MainApplication.log("config", new String(buffer));
            // The parse happens after the raw text has been logged, so malformed content still
            // appears in the log before the exception is caught.
            _config = new JSONObject(new String(buffer));
        } catch (Exception ex) {
            MainApplication.log("app-config", "Failed reading config, msg: " + ex.getMessage() + "stacktrace: " + ex.getStackTrace() + " , cause: " + ex.getCause());
        }
    }

    /**
     * Resolves inside the app-private files directory, the same directory openFileOutput writes
     * to. This way the existence check and the write in saveToolbarConfig refer to the same file.
     */
    private static String getFilePath(String filename) {
        return _this.getFilesDir() + "/" + filename;
    }

    /**
     * Overwrites toolbar_config.json only when the file already exists and its modification time
     * in milliseconds is older than toolbarModified. For example, a file time of 1000 with
     * toolbarModified 2000 writes, and 2000 against 2000 skips. When the file does not exist,
     * nothing is written. Any I/O error is only logged.
     */
    public static void saveToolbarConfig(Context ctx, String jsonData, long toolbarModified) {
        MainApplication.log(TAG, "Save toolbar");
        try {
            File fileObj = new File(getFilePath(TOOLBAR_CONFIG));
            if (fileObj.exists() && fileObj.lastModified() < toolbarModified) {
                // MODE_PRIVATE replaces the previous contents rather than appending to them.
                FileOutputStream stream = ctx.openFileOutput(TOOLBAR_CONFIG, Context.MODE_PRIVATE);
                stream.write(jsonData.getBytes());
                stream.close();
                MainApplication.log(TAG, "Saving toolbar");
            }
        } catch (Exception ex) {
            MainApplication.log(TAG, ex.getMessage());
        }

    }
    /**
     * Recursive and depth-first: the view itself is set first, then each child, and so on down the
     * tree, so one call covers the whole subtree.
     */
    public static void enableDisableView(View view, boolean enabled) {
        view.setEnabled(enabled);
        if ( view instanceof ViewGroup ) {
            ViewGroup group = (ViewGroup)view;

            for ( int idx = 0 ; idx < group.getChildCount() ; idx++ ) {
                enableDisableView(group.getChildAt(idx), enabled);
            }
        }
    }

    // Resolves a dotted key path such as "a.b[2].c" against the given object or the app config
    public static Object getObjectFromJSONObject(String key, JSONObject obj) {
        // current walks down the tree one key segment at a time and ends up as the result.
        Object current = obj;
        try {
            if (obj == null) {
                // When the caller passes null, the lookup runs against the application config.
                obj = _config;
                current = obj;
                if (obj == null)
                    return null;
            }
            // The dot is escaped because split takes a regex. For example, "debug.loggingLevel"
            // splits into ["debug", "loggingLevel"].
            String[] keyPath = key.split("\\.");
            if (obj != null && keyPath != null) {
                for (String part : keyPath) {
                    MainApplication.log("json-key", part);
                    // -1 marks a segment that has no array index.
                    int arrayIndex = -1;
                    if (current != null && part.contains("[")) {

                        try {
                            // Only the text between the first "[" and the first "]" is parsed. For
                            // "b[2][3]" this gives index 2 and key "b". "b[x]" or "b[]" returns
                            // null.
                            arrayIndex = Integer.parseInt(part.substring(part.indexOf("[") + 1, part.indexOf("]")));
                            part = part.substring(0, part.indexOf("["));

                        } catch (NumberFormatException nfe) {
                            MainApplication.log("invalid-json-index", nfe.getMessage());
                            return null;
                        }
                    }
                    // Each segment must be a key of the current object. Trace "a.b[2].c" over
                    // {"a":{"b":[0,1,{"c":5}]}}: a gives an object, b[2] gives {"c":5}, and c
                    // gives 5.
                    if (!((JSONObject) current).has(part)) {
                        MainApplication.log("json-key-notfound", part);
                        return null;
                    } else if (arrayIndex >= 0) {
                        // A value that is not an array, or an index out of range, throws
                        // JSONException, which the catch below turns into null.
                        current = ((JSONObject) current).getJSONArray(part).get(arrayIndex);
                    } else {
                        current = ((JSONObject) current).get(part);
                    }
                }
            }
        } catch (JSONException e) {
            MainApplication.log("json-exception", e.getMessage());
            return null;
        }

        return current;
    }

    /**
     * Iconics.init must run before registerFont, and markInitDone after all icons are mapped. The
     * font file is loaded from the assets under the prefix "slm", and each icon name is bound to
     * one character of that font.
     */
    private void registerFonts() {
        Iconics.init(this.getApplicationContext());
        GenericFont genericFont = new GenericFont("slm", "fonts/stampen.ttf");
        genericFont.registerIcon("icon_stamp_video", (char) 0XE900);
        genericFont.registerIcon("icon_stamp_utropstecken", (char) 0XE901);
        genericFont.registerIcon("icon_stamp_tidning", (char) 0XE902);
        genericFont.registerIcon("icon_stamp_superlokalt", (char) 0XE903);
        genericFont.registerIcon("icon_stamp_star_foljer", (char) 0XE904);
        genericFont.registerIcon("icon_stamp_settings", (char) 0XE905);
        genericFont.registerIcon("icon_stamp_senaste", (char) 0XE906);
        genericFont.registerIcon("icon_stamp_search", (char) 0XE907);
        genericFont.registerIcon("icon_stamp_puck", (char) 0XE908);
        genericFont.registerIcon("icon_stamp_profil", (char) 0XE909);
        genericFont.registerIcon("icon_stamp_pokal", (char) 0XE90A);
        genericFont.registerIcon("icon_stamp_podd", (char) 0XE90B);
        genericFont.registerIcon("icon_stamp_kommentarer", (char) 0XE90C);
        genericFont.registerIcon("icon_stamp_hjarta", (char) 0XE90D);
        genericFont.registerIcon("icon_stamp_hem", (char) 0XE90E);
        genericFont.registerIcon("icon_stamp_fyren", (char) 0XE90F);
        genericFont.registerIcon("icon_stamp_fragetecken", (char) 0XE910);
        genericFont.registerIcon("icon_stamp_boll", (char) 0XE911);
        genericFont.registerIcon("icon_star_full", (char) 0XE912);
        genericFont.registerIcon("icon_stats_bars", (char) 0XE913);
        genericFont.registerIcon("icon_stopwatch", (char) 0XE914);
        genericFont.registerIcon("icon_switch", (char) 0XE915);
        genericFont.registerIcon("icon_target", (char) 0XE916);
        genericFont.registerIcon("icon_tree", (char) 0XE917);
        genericFont.registerIcon("icon_trophy", (char) 0XE918);
        genericFont.registerIcon("icon_truck", (char) 0XE919);
        genericFont.registerIcon("icon_unlocked", (char) 0XE91A);
        genericFont.registerIcon("icon_user", (char) 0XE91B);
        genericFont.registerIcon("icon_wrench", (char) 0XE91C);
        genericFont.registerIcon("icon_arrow_1_left", (char) 0XE91D);
        genericFont.registerIcon("icon_stack", (char) 0XE91E);
        genericFont.registerIcon("icon_spoon_knife", (char) 0XE91F);
        genericFont.registerIcon("icon_spinner11", (char) 0XE920);
        genericFont.registerIcon("icon_spinner7", (char) 0XE921);
        genericFont.registerIcon("icon_spinner6", (char) 0XE922);
        genericFont.registerIcon("icon_spinner4", (char) 0XE923);
        genericFont.registerIcon("icon_spinner3", (char) 0XE924);
        genericFont.registerIcon("icon_spinner2", (char) 0XE925);
        genericFont.registerIcon("icon_spinner", (char) 0XE926);
        genericFont.registerIcon("icon_qrcode", (char) 0XE927);
        genericFont.registerIcon("icon_power", (char) 0XE928);
        genericFont.registerIcon("icon_power_cord", (char) 0XE929);
        genericFont.registerIcon("icon_play", (char) 0XE92A);
        genericFont.registerIcon("icon_pie_chart", (char) 0XE92B);
        genericFont.registerIcon("icon_phone", (char) 0XE92C);
        genericFont.registerIcon("icon_pacman", (char) 0XE92D);
        genericFont.registerIcon("icon_newspaper", (char) 0XE92E);
        genericFont.registerIcon("icon_music", (char) 0XE92F);
        genericFont.registerIcon("icon_mug", (char) 0XE930);
        genericFont.registerIcon("icon_mic", (char) 0XE931);
        genericFont.registerIcon("icon_map", (char) 0XE932);
        genericFont.registerIcon("icon_lock", (char) 0XE933);
        genericFont.registerIcon("icon_location", (char) 0XE934);
        genericFont.registerIcon("icon_list2", (char) 0XE935);
        genericFont.registerIcon("icon_list", (char) 0XE936);
        genericFont.registerIcon("icon_lab", (char) 0XE937);
        genericFont.registerIcon("icon_images", (char) 0XE938);
        genericFont.registerIcon("icon_image", (char) 0XE939);
        genericFont.registerIcon("icon_hour_glass", (char) 0XE93A);
        genericFont.registerIcon("icon_home", (char) 0XE93B);
        genericFont.registerIcon("icon_heart", (char) 0XE93C);
        genericFont.registerIcon("icon_headphones", (char) 0XE93D);
        genericFont.registerIcon("icon_glass2", (char) 0XE93E);
        genericFont.registerIcon("icon_glass", (char) 0XE93F);
        genericFont.registerIcon("icon_gift", (char) 0XE940);
        genericFont.registerIcon("icon_fire", (char) 0XE941);
        genericFont.registerIcon("icon_filter", (char) 0XE942);
        genericFont.registerIcon("icon_file_text", (char) 0XE943);
        genericFont.registerIcon("icon_equalizer2", (char) 0XE944);
        genericFont.registerIcon("icon_equalizer", (char) 0XE945);
        genericFont.registerIcon("icon_dice", (char) 0XE946);
        genericFont.registerIcon("icon_credit_card", (char) 0XE947);
        genericFont.registerIcon("icon_connection", (char) 0XE948);
        genericFont.registerIcon("icon_cog", (char) 0XE949);
        genericFont.registerIcon("icon_clock2", (char) 0XE94A);
        genericFont.registerIcon("icon_clock", (char) 0XE94B);
        genericFont.registerIcon("icon_checkbox_checked", (char) 0XE94C);
        genericFont.registerIcon("icon_cart", (char) 0XE94D);
        genericFont.registerIcon("icon_camera", (char) 0XE94E);
        genericFont.registerIcon("icon_calendar", (char) 0XE94F);
        genericFont.registerIcon("icon_bullhorn", (char) 0XE950);
        genericFont.registerIcon("icon_bug", (char) 0XE951);
        genericFont.registerIcon("icon_bubbles2", (char) 0XE952);
        genericFont.registerIcon("icon_bubble", (char) 0XE953);
        genericFont.registerIcon("icon_briefcase", (char) 0XE954);
        genericFont.registerIcon("icon_books", (char) 0XE955);
        genericFont.registerIcon("icon_book", (char) 0XE956);
        genericFont.registerIcon("icon_bell", (char) 0XE957);
        genericFont.registerIcon("icon_alarm", (char) 0XE958);
        genericFont.registerIcon("icon_airplane", (char) 0XE959);
        genericFont.registerIcon("icon_aid_kit", (char) 0XE95A);
        genericFont.registerIcon("icon_address_book", (char) 0XE95B);
        genericFont.registerIcon("icon_car", (char) 0XE95C);
        genericFont.registerIcon("icon_stamp_lunch", (char) 0XE95D);
        genericFont.registerIcon("icon_stamp_pause", (char) 0XE95E);
        genericFont.registerIcon("icon_stamp_play", (char) 0XE95F);
        genericFont.registerIcon("icon_stamp_screen_full", (char) 0XE960);
        genericFont.registerIcon("icon_stamp_screen_mini", (char) 0XE961);
        genericFont.registerIcon("icon_stamp_sound_off", (char) 0XE962);
        genericFont.registerIcon("icon_stamp_sound_on", (char) 0XE963);
        genericFont.registerIcon("icon_stamp_meny", (char) 0XE964);
        genericFont.registerIcon("icon_stamp_nyhetsshowen", (char) 0XE965);
        genericFont.registerIcon("icon_cross", (char) 0XEA0F);
        // Registered once, after all mappings, so the font is complete when Iconics receives it.
        Iconics.registerFont(genericFont);
        Iconics.markInitDone();
    }

    /**
     * Level 0 or below prints nothing, 1 and 2 print verbose, 3 prints debug, and 4 and above
     * print error. For example, level 2 sends every message to Log.v.
     */
    public static void log(String tag, String message) {
        if (_loggingLevel > 0) {
            if (_loggingLevel == 3) {
                Log.d(tag, message);
            } else if (_loggingLevel >= 4) {
                Log.e(tag, message);
            } else {
                Log.v(tag, message);
            }
        }
    }
}
