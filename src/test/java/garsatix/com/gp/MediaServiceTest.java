/*
 * Robolectric tests that bind IxrilioMediaService, open a PlayerFragment in MainActivity and press
 * its buttons, then check the service's media session, foreground notification, audio focus and
 * noisy-audio receiver. The first test walks one play, pause, play, external stop and close
 * sequence, idling the main looper after each step so queued callbacks have run before the
 * asserts. The second runs the fragment while the activity has no media controller.
 */
package garsatix.com.gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.ViewGroup;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.ixrilio.android.common.utils.ExoPlayerUtils;
import com.ixrilio.android.player.IxrilioView;
import com.ixrilio.android.player.PlayerTestKit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import android.media.session.MediaSession;
import android.support.v4.media.session.MediaSessionCompat;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerTestKit.SessionService.class)
public class MediaServiceTest {

    /** PlayerFragment's play/pause buttons drive IxrilioMediaService's session and follow it; closing the sheet while playing stops it and lets go of the output. */
    @Test
    public void playPauseAndCloseThroughTheFragmentsMediaSession() {
        IxrilioMediaService service = PlayerTestKit.bindMediaService();
        ShadowService shadowService = shadowOf(service);
        // The compat session is read by reflection from the service's private field, and its
        // framework session goes into the SessionService shadow's static field before MainActivity
        // is built.
        MediaSessionCompat session = ReflectionHelpers.getField(service, "mMediaSessionCompat");
        PlayerTestKit.SessionService.session = (MediaSession) session.getMediaSession();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PlayerFragment fragment = openPlayer(main);
        ShadowLooper.idleMainLooper();
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(main);
        // player_view's first child is the PlayerView; its Player is kept so playWhenReady can be
        // checked directly.
        Player exo = ((PlayerView) ((ViewGroup) fragment.requireView().findViewById(R.id.player_view)).getChildAt(0)).getPlayer();

        fragment.requireView().findViewById(R.id.button_togglePlay).performClick();
        ShadowLooper.idleMainLooper();
        // First click, from paused: audio focus has been requested, the session reports playing,
        // and the foreground notification's first action is titled Pausa.
        assertNotNull(shadowOf((AudioManager) service.getApplicationContext().getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, controller.getPlaybackState().getState());
        assertEquals("Pausa", shadowService.getLastForegroundNotification().actions[0].title);

        fragment.requireView().findViewById(R.id.button_togglePlay).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, controller.getPlaybackState().getState());
        // Second click pauses: the service leaves the foreground, but notification 345 stays
        // posted with Spela as its first action.
        assertTrue(shadowService.isForegroundStopped());
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Spela", shadowOf(notifications).getNotification(345).actions[0].title);

        fragment.requireView().findViewById(R.id.button_togglePlay).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(exo.getPlayWhenReady());
        // The state is set on the session itself, not through the fragment, and the player must
        // follow it by clearing playWhenReady.
        session.setPlaybackState(new PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_STOPPED, 0, 0).build()); // stopped from outside
        ShadowLooper.idleMainLooper();
        assertFalse(exo.getPlayWhenReady());

        fragment.requireView().findViewById(R.id.button_exitPlayer).performClick();
        ShadowLooper.idleMainLooper();
        // After closing, the service has stopped itself, no ACTION_AUDIO_BECOMING_NOISY receiver
        // is registered, and an audio focus listener has been abandoned.
        assertTrue(shadowService.isStoppedBySelf());
        assertTrue(shadowOf(main.getApplication()).getReceiversForIntent(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY)).isEmpty());
        assertNotNull(shadowOf((AudioManager) main.getSystemService(Context.AUDIO_SERVICE)).getLastAbandonedAudioFocusListener());
    }

    /** Before the media browser has connected, the player's own play and the buttons don't crash. */
    @Test
    public void playerWorksBeforeTheBrowserConnects() {
        PlayerTestKit.bindMediaService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PlayerFragment fragment = openPlayer(main);
        // The calls below must work with no controller; the test passes if none throws and the
        // volume check holds.
        assertNull(MediaControllerCompat.getMediaController(main));
        IxrilioView view = fragment.requireView().findViewById(R.id.player_view);
        view.onStateChange(ExoPlayerUtils.STATE_PLAYING);
        fragment.requireView().findViewById(R.id.button_togglePlay).performClick();
        fragment.requireView().findViewById(R.id.button_toggleSound).performClick();
        // From full volume, the sound toggle mutes the player, so the volume must be exactly 0.
        assertEquals(0f, ((PlayerView) view.getChildAt(0)).getPlayer().getVolume(), 0f);
    }

    /**
     * commitNow finishes the transaction synchronously, so the lookup below finds the fragment
     * with its view already created.
     */
    private static PlayerFragment openPlayer(MainActivity main) {
        Bundle args = new Bundle();
        args.putString("mediaId", "demo-plain");
        args.putString("playerId", "player-demo");
        main.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container_view, PlayerFragment.class, args).commitNow();
        return (PlayerFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container_view);
    }
}
