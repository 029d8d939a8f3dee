package com.ixrilio.android.player;

import android.app.Activity;
import android.net.Uri;
import android.widget.FrameLayout;
import com.ixrilio.android.player.event.listener.EventListener;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Shared helpers of the player tests: an event recorder, a hosted view, a WAV file, ExoPlayer stepping. */
public final class PlayerTestSupport {
  private static final String[] EVENTS = {"Buffer", "Play", "Pause", "Complete", "Idle", "Error", "Mute", "Volume",
      "Speed", "Fullscreen", "AdBreakStart", "AdBreakComplete", "AdStart", "AdPause", "AdResume", "AdComplete",
      "AdClick", "AdSkip", "AdError", "VideoTracks", "AudioTracks", "SubtitleTracks", "VideoTrackSelect",
      "AudioTrackSelect", "SubtitleTrackSelect"};

  /** A listener of every player event type; adds each event it gets to the list. */
  public static EventListener recorder(List<Object> events) throws Exception {
    List<Class<?>> types = new ArrayList<>();
    for (String e : EVENTS) types.add(Class.forName("com.ixrilio.android.player.event.listener.On" + e + "Listener"));
    return (EventListener) Proxy.newProxyInstance(EventListener.class.getClassLoader(), types.toArray(new Class<?>[0]),
        (p, m, a) -> {
          if (m.getName().equals("equals")) return p == a[0];
          if (m.getName().equals("hashCode")) return System.identityHashCode(p);
          events.add(a[0]);
          return null;
        });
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
