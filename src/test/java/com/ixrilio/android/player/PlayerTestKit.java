package com.ixrilio.android.player;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.net.Uri;
import android.service.media.MediaBrowserService;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;
import com.ixrilio.android.player.event.listener.EventListener;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import garsatix.com.gp.IxrilioMediaService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.ReflectionHelpers;

/** Shared test helpers: the API stand-in, event recording, looper waiting, a hosted view, a WAV file, service binding and two shadows for what Robolectric lacks. */
public final class PlayerTestKit {

    /** The video platform API stand-in as README starts it, on ixrilio.standin.port; close() ends it. */
    public static final class StandIn implements AutoCloseable {
        public final List<String> log = Collections.synchronizedList(new ArrayList<>());
        private final Process process;

        public StandIn() throws Exception {
            String java = new File(System.getProperty("java.home"), "bin/java").getPath();
            process = new ProcessBuilder(java, "stubs/api-server/IxrilioApiStandIn.java",
                    System.getProperty("ixrilio.standin.port"), "stubs/api-server/data").redirectErrorStream(true).start();
            BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
            for (String line = out.readLine(); line == null || !line.contains("listening on"); line = out.readLine()) {
                if (line == null) throw new IllegalStateException("stand-in did not start");
                log.add(line);
            }
            Thread reader = new Thread(() -> out.lines().forEach(log::add));
            reader.setDaemon(true);
            reader.start();
        }

        @Override
        public void close() throws Exception {
            process.destroy();
            process.waitFor();
        }
    }

    /** A listener of every given On<Event>Listener type that keeps the events it gets, in order. */
    public static EventListener recorder(List<Object> events, String... names) throws Exception {
        Class<?>[] types = new Class<?>[names.length];
        for (int i = 0; i < names.length; i++) {
            types[i] = Class.forName("com.ixrilio.android.player.event.listener.On" + names[i] + "Listener");
        }
        return (EventListener) Proxy.newProxyInstance(PlayerTestKit.class.getClassLoader(), types, (p, m, a) -> {
            switch (m.getName()) {
                case "equals": return p == a[0];
                case "hashCode": return System.identityHashCode(p);
                case "toString": return "recorder";
                default: events.add(a[0]); return null;
            }
        });
    }

    /** Creates IxrilioMediaService and lets a media browser's bind reach its own onBind binder. */
    public static IxrilioMediaService bindMediaService() {
        Application app = RuntimeEnvironment.getApplication();
        IxrilioMediaService service = Robolectric.buildService(IxrilioMediaService.class).create().get();
        Intent bind = new Intent(MediaBrowserService.SERVICE_INTERFACE).setComponent(new ComponentName(app, IxrilioMediaService.class));
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(bind));
        return service;
    }

    /** Idles the main looper until done, for at most 10 s. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
        }
    }

    /** WebView shadow that keeps every script evaluated and its callback, as a page would see them. */
    @Implements(WebView.class)
    public static class ScriptWebView extends ShadowWebView {
        public final List<String> scripts = new ArrayList<>();
        public final List<ValueCallback<String>> callbacks = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            scripts.add(script);
            callbacks.add(callback);
        }
    }

    /** Robolectric has no media session service: this carries a controller's play/pause/stop to the session, as it would. */
    @Implements(MediaController.TransportControls.class)
    public static class SessionService {
        public static MediaSession session;

        @Implementation protected void play() { send("onPlay"); }
        @Implementation protected void pause() { send("onPause"); }
        @Implementation protected void stop() { send("onStop"); }

        private static void send(String command) {
            ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(session, "mCbStub"), command,
                    ClassParameter.from(String.class, RuntimeEnvironment.getApplication().getPackageName()),
                    ClassParameter.from(int.class, android.os.Process.myPid()), ClassParameter.from(int.class, android.os.Process.myUid()));
        }
    }

    private static final String[] EVENTS = {"Buffer", "Play", "Pause", "Complete", "Idle", "Error", "Mute", "Volume",
            "Speed", "Fullscreen", "AdBreakStart", "AdBreakComplete", "AdStart", "AdPause", "AdResume", "AdComplete",
            "AdClick", "AdSkip", "AdError", "VideoTracks", "AudioTracks", "SubtitleTracks", "VideoTrackSelect",
            "AudioTrackSelect", "SubtitleTrackSelect"};

    /** A listener of every player event type; adds each event it gets to the list. */
    public static EventListener recorder(List<Object> events) throws Exception {
        return recorder(events, EVENTS);
    }

    /** The events as text: data classes as they print, the others by class name. */
    public static String log(List<Object> events) {
        List<String> out = new ArrayList<>();
        for (Object e : events) out.add(e.toString().contains("@") ? e.getClass().getSimpleName() : e.toString());
        return String.join(", ", out);
    }

    /** An object of an IMA SDK event interface whose getter returns the value (getType, getError). */
    public static <T> T ima(Class<T> type, Object value) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> value));
    }

    /** An IxrilioView in a layout of a started activity, as an app's layout holds it. */
    public static IxrilioView host(Activity activity) {
        FrameLayout root = new FrameLayout(activity);
        IxrilioView view = new IxrilioView(activity);
        root.addView(view);
        activity.setContentView(root);
        ShadowLooper.idleMainLooper();
        return view;
    }

    /** Lets ExoPlayer's thread and the paused main looper run, 10 ms at a time, until done (at most 10 s). */
    public static void step(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
    }

    /** A local 16-bit mono 8 kHz PCM WAV of silence, seconds long. */
    public static Uri wav(int seconds) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tone" + seconds + ".wav");
        int rate = 8000, size = rate * 2 * seconds;
        try (DataOutputStream o = new DataOutputStream(new FileOutputStream(f))) {
            o.writeBytes("RIFF");
            o.writeInt(Integer.reverseBytes(36 + size));
            o.writeBytes("WAVEfmt ");
            o.writeInt(Integer.reverseBytes(16));
            o.writeInt(Integer.reverseBytes(0x00010001)); // PCM, mono
            o.writeInt(Integer.reverseBytes(rate));
            o.writeInt(Integer.reverseBytes(rate * 2));
            o.writeInt(Integer.reverseBytes(0x00100002)); // block align 2, 16 bits
            o.writeBytes("data");
            o.writeInt(Integer.reverseBytes(size));
            o.write(new byte[size]);
        }
        return Uri.fromFile(f);
    }
}
