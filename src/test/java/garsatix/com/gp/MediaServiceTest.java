package garsatix.com.gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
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

    /** P8: PlayerFragment's play/pause buttons drive IxrilioMediaService's session; closing the sheet stops it. */
    @Test
    public void playPauseAndCloseThroughTheFragmentsMediaSession() {
        IxrilioMediaService service = PlayerTestKit.bindMediaService();
        ShadowService shadowService = shadowOf(service);
        MediaSessionCompat session = ReflectionHelpers.getField(service, "mMediaSessionCompat");
        PlayerTestKit.SessionService.session = (MediaSession) session.getMediaSession();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bundle args = new Bundle();
        args.putString("mediaId", "demo-plain");
        args.putString("playerId", "player-demo");
        main.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container_view, PlayerFragment.class, args).commitNow();
        ShadowLooper.idleMainLooper();
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(main);
        PlayerFragment fragment = (PlayerFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container_view);

        fragment.requireView().findViewById(R.id.button_togglePlay).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(shadowOf((AudioManager) service.getApplicationContext().getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, controller.getPlaybackState().getState());
        assertEquals("Pausa", shadowService.getLastForegroundNotification().actions[0].title);

        fragment.requireView().findViewById(R.id.button_togglePlay).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, controller.getPlaybackState().getState());
        assertTrue(shadowService.isForegroundStopped());
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Spela", shadowOf(notifications).getNotification(345).actions[0].title);

        fragment.requireView().findViewById(R.id.button_exitPlayer).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowService.isStoppedBySelf());
    }
}
