/*
 * Robolectric tests of IxrilioView's prepare-by-id path and of how each kind of error becomes an
 * event and a Rollbar report. setUp makes a new view the content of a fresh activity and attaches
 * a recorder. seen() turns the recorded events into one line each and clears them, so each
 * assertion covers only the events since the previous call.
 */
package com.ixrilio.android.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AppCompatActivity;
import com.google.ads.interactivemedia.v3.api.AdError;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.ixrilio.android.common.utils.ExoPlayerUtils;
import com.ixrilio.android.player.event.AdErrorEvent;
import com.ixrilio.android.player.event.ErrorEvent;
import com.ixrilio.android.player.event.OvpMetadataEvent;
import com.ixrilio.android.player.exception.BuiltInControlException;
import com.ixrilio.android.player.media.ExternalMedia;
import com.ixrilio.android.player.media.IxrilioMedia;
import com.ixrilio.android.player.rollbar.RollbarProvider;
import com.rollbar.android.Rollbar;
import com.rollbar.api.payload.Payload;
import com.rollbar.notifier.config.ConfigBuilder;
import com.rollbar.notifier.sender.Sender;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IxrilioViewTest {
    private final List<Object> events = new ArrayList<>();
    private IxrilioView view;

    @Before
    public void setUp() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        view = new IxrilioView(activity);
        activity.setContentView(view);
        // The recorder is given the kinds Buffer, Idle, Error, AdError and OvpMetadata, and the
        // expected strings below contain only these kinds.
        view.addEventListener(PlayerTestKit.recorder(events, "Buffer", "Idle", "Error", "AdError", "OvpMetadata"));
    }

    private String seen() {
        // An error is shown as its exception's class and message, an ad error as its message,
        // metadata as its title, and anything else by toString.
        String all = events.stream().map(e -> e instanceof ErrorEvent
                ? ((ErrorEvent) e).getException().getClass().getSimpleName() + ": " + ((ErrorEvent) e).getMessage()
                : e instanceof AdErrorEvent ? "AdError: " + ((AdErrorEvent) e).getMessage()
                : e instanceof OvpMetadataEvent ? "Metadata " + ((OvpMetadataEvent) e).getMetadata().getTitle()
                : e.toString()).collect(Collectors.joining("\n"));
        events.clear();
        return all;
    }

    /** By id -> BUFFERING, config from the stand-in, then the licence check ends it; unknown id -> 404 -> error. */
    @Test
    public void prepareByIdFetchesConfigThenStopsAtTheAccessTokenCheck() throws Exception {
        // try-with-resources closes api when the test ends, even if an assertion fails.
        try (PlayerTestKit.StandIn api = new PlayerTestKit.StandIn()) {
            view.prepare(new IxrilioMedia("demo-ads", "player-demo", null), true);
            // Preparing by id reports BUFFERING at once, before any config has arrived.
            assertEquals(Ixrilio.State.BUFFERING, view.getPlaybackState());
            PlayerTestKit.await(() -> events.stream().anyMatch(e -> e instanceof OvpMetadataEvent));
            // Only the access token check fails: the view returns to IDLE with
            // InvalidAccessTokenException, and the config's metadata event still follows.
            assertEquals("BufferEvent(oldState=IDLE)\nIdleEvent(oldState=BUFFERING)\n"
                    + "InvalidAccessTokenException: Spelarens licens kunde inte bekräftas.\n"
                    + "Metadata Demo: stream with pre-, mid- and post-roll", seen());
            view.prepare(new IxrilioMedia("no-such-media", "player-demo", null), true);
            PlayerTestKit.await(() -> events.stream().anyMatch(e -> e instanceof ErrorEvent));
            // An unknown id ends as IxrilioConfigException with the view back at IDLE.
            assertEquals("BufferEvent(oldState=IDLE)\nIdleEvent(oldState=BUFFERING)\nIxrilioConfigException: Videon kunde inte hämtas.", seen());
            assertEquals(Ixrilio.State.IDLE, view.getPlaybackState());
            // The log entry confirms the media path, the player_id query and the 404 answer.
            assertTrue(api.log.contains("GET /v1/media/no-such-media?player_id=player-demo -> 404"));
        }
    }

    /** Each error kind -> its event with the localized message, reported to Rollbar. */
    @Test
    public void eachErrorKindGetsItsLocalizedMessageAndIsReportedToRollbar() throws Exception {
        Rollbar rollbar = RollbarProvider.INSTANCE.getRollbar(view.getContext());
        List<String> reported = Collections.synchronizedList(new ArrayList<>());
        // A proxy replaces Rollbar's sender: each send records the description found in the
        // payload body, or "?" if it has none. getListeners returns an empty list and every other
        // method returns null.
        rollbar.configure(ConfigBuilder.withConfig(rollbar.config()).sender((Sender) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {Sender.class}, (p, m, a) -> {
                    if (m.getName().equals("send")) {
                        Matcher description = Pattern.compile("description='([^']*)'").matcher(((Payload) a[0]).getData().getBody().toString());
                        reported.add(description.find() ? description.group(1) : "?");
                    }
                    return m.getName().equals("getListeners") ? Collections.emptyList() : null;
                })).build());

        // Putting the view in PLAYING first lets the test check that an ad error does not change
        // the state.
        view.onStateChange(ExoPlayerUtils.STATE_PLAYING);
        view.onAdError(new AdError(AdError.AdErrorType.PLAY, AdError.AdErrorCode.VIDEO_PLAY_ERROR, "ad"));
        assertEquals(Ixrilio.State.PLAYING, view.getPlaybackState());
        // A playback error moves the view from PLAYING to IDLE before its error event.
        view.onPlaybackError(ExoPlaybackException.createForSource(new IOException("network")));
        // Preparing external media also ends at the access token check.
        view.prepare(new ExternalMedia("https://cdn.example.com/vod/demo-plain/master.m3u8", null, null, null, null, null, null, null), true);
        view.onPlayerControlError(new BuiltInControlException("net::ERR_NAME_NOT_RESOLVED"));
        assertEquals("AdError: Reklamen kunde inte spelas upp.\nIdleEvent(oldState=PLAYING)\n"
                + "ExoPlaybackException: Videon kunde inte spelas upp.\n"
                + "InvalidAccessTokenException: Spelarens licens kunde inte bekräftas.\n"
                + "BuiltInControlException: Spelarens kontroller kunde inte laddas.", seen());
        // Each error sends one report, in the same order as the events, with an English
        // description for each kind.
        assertEquals("[Ad error., ExoPlayback error., Invalid access token error., Failed to load built-in controls.]", reported.toString());
    }
}
