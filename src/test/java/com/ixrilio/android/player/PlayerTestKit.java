package com.ixrilio.android.player;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.service.media.MediaBrowserService;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import com.ixrilio.android.player.event.listener.EventListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import garsatix.com.gp.IxrilioMediaService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Shared test helpers: the API stand-in, event recording, looper waiting, service binding and two shadows for what Robolectric lacks. */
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
}
