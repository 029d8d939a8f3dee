/*
 * Robolectric tests of IxrilioView placed in an activity's layout by host(). Volume, mute, speed
 * and seek are checked on the view's own player, read from child 0. Fullscreen is checked through
 * the orientation request and reparenting, or through a manager the host sets, and the activity's
 * pause and resume are checked to drive playback.
 */
package com.ixrilio.android.player;

import static com.ixrilio.android.player.PlayerTestKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.content.pm.ActivityInfo;
import android.view.ViewGroup;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.ixrilio.android.player.fullscreen.FullscreenManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** IxrilioView in an activity's layout: its own player, the activity's lifecycle and window. */
@RunWith(RobolectricTestRunner.class)
public class IxrilioViewInActivityTest {
  /**
   * setup() runs create, start and resume, so every test starts with the view attached to a
   * resumed activity.
   */
  private final ActivityController<AppCompatActivity> activity = Robolectric.buildActivity(AppCompatActivity.class).setup();
  private final IxrilioView view = host(activity.get());
  private final Player player = ((PlayerView) view.getChildAt(0)).getPlayer();
  private final List<Object> events = new ArrayList<>();

  /** Mute/unmute restores the volume; volume, speed, seek; fullscreen on and off with orientation, or through the host's manager. */
  @Test
  public void muteVolumeSpeedSeekAndFullscreen() throws Exception {
    view.addEventListener(recorder(events));
    ViewGroup parent = (ViewGroup) view.getParent();
    view.setVolume(0.4f);
    view.mute(true);
    assertEquals(0f, player.getVolume(), 0f);
    view.mute(false);
    // Unmuting restores the volume set before muting, 0.4, not full volume.
    assertEquals(0.4f, player.getVolume(), 0f);
    view.setSpeed(1.5f);
    assertEquals(1.5f, player.getPlaybackParameters().speed, 0f);
    view.seek(2);
    assertEquals(2000, player.getCurrentPosition());
    // The player counts milliseconds and the view counts seconds, so seek(2) lands at 2000 ms.
    assertEquals(2, view.getCurrentPosition());

    view.setFullscreen(true);
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.get().getRequestedOrientation());
    // Entering fullscreen asks for sensor landscape and moves the view into the activity's content
    // frame.
    assertSame(activity.get().findViewById(android.R.id.content), view.getParent());
    view.setFullscreen(false);
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.get().getRequestedOrientation());
    // Leaving fullscreen asks for portrait and puts the view back under its first parent.
    assertSame(parent, view.getParent());
    // Mute and volume calls each send more than one event, so the whole sequence is fixed here,
    // repeats included; seek sends no event.
    assertEquals("MuteEvent(isMuted=false), VolumeEvent(volume=0.4), VolumeEvent(volume=0.4), "
        + "MuteEvent(isMuted=true), VolumeEvent(volume=0.0), MuteEvent(isMuted=true), "
        + "MuteEvent(isMuted=false), VolumeEvent(volume=0.4), MuteEvent(isMuted=false), SpeedEvent(speed=1.5), "
        + "FullscreenEvent(isFullscreen=true), FullscreenEvent(isFullscreen=false)", log(events));

    List<String> calls = new ArrayList<>(); // a host's own manager stays in use when the view is attached again
    view.setFullscreenManager(new FullscreenManager() {
      @Override public void enterFullscreen() { calls.add("enter"); }
      @Override public void exitFullscreen() { calls.add("exit"); }
    });
    parent.removeView(view);
    parent.addView(view);
    view.setFullscreen(true);
    // Only enter was called, so setFullscreen(true) went to the host's manager and not to the
    // orientation and reparenting path.
    assertEquals("[enter]", calls.toString());
  }

  /** The activity pausing pauses local playback; resuming plays again only if it was playing. */
  @Test
  public void activityPauseAndResumeFollowPlayback() throws Exception {
    // Local media goes straight into the view's own player, behind the licence check of prepare(ExternalMedia).
    player.setMediaItem(MediaItem.fromUri(wav(5)));
    player.prepare();
    // Waits until the media is ready with playback not started.
    step(() -> view.getPlaybackState() == Ixrilio.State.PAUSED);
    view.play();
    assertEquals(Ixrilio.State.PLAYING, view.getPlaybackState());
    activity.pause();
    assertEquals(Ixrilio.State.PAUSED, view.getPlaybackState());
    activity.resume();
    // The activity resuming plays again because playback was running when it paused.
    assertEquals(Ixrilio.State.PLAYING, view.getPlaybackState());
    view.pause();
    activity.pause().resume();
    assertEquals(Ixrilio.State.PAUSED, view.getPlaybackState());
    // After the user's own pause, an activity pause and resume leave playback stopped and do not
    // set playWhenReady.
    assertFalse(player.getPlayWhenReady());
  }
}
