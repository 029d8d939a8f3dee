/*
 * Robolectric tests for the WebView-based player controls. The first test drives an IxrilioView
 * whose control WebView uses the ScriptWebView shadow, so scripts sent to the page can be read
 * back. It checks events in both directions across the JS bridge, holding back player events until
 * "ready", and how a page load error is handled until reload. The other tests check how
 * PlayerControlConfig builds the "ui" bit flags, how loadControl builds the control URL, and that
 * PlayerEventQueue hands events out first in, first out.
 */
package com.ixrilio.android.player.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.ixrilio.android.common.utils.ExoPlayerUtils;
import com.ixrilio.android.player.IxrilioView;
import com.ixrilio.android.player.PlayerTestKit;
import com.ixrilio.android.player.R;
import com.ixrilio.android.player.event.ErrorEvent;
import com.ixrilio.android.player.media.ExternalMedia;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

/**
 * ScriptWebView replaces the WebView shadow, so every evaluateJavascript call lands in its scripts
 * list, which the first test reads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerTestKit.ScriptWebView.class)
public class PlayerControlTest {

    /** Control URL, page control events -> player, player events -> page after "ready", load error of the page (not of a part) until reload. */
    @Test
    public void builtInControlsDriveThePlayerAndFollowIt() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        IxrilioView view = new IxrilioView(activity);
        // With mute control on, the expected URL below carries ui=2: the default 6 with bit 4
        // cleared, as the flag test shows.
        view.setControlConfig(new PlayerControlConfig.Builder().setMuteControl(true).build());
        activity.setContentView(view);
        List<Object> events = new ArrayList<>();
        view.addEventListener(PlayerTestKit.recorder(events, "Error"));
        // The test relies on child order: index 0 is the PlayerView holding the ExoPlayer, and
        // index 1 is the control WebView.
        PlayerControlView controls = (PlayerControlView) view.getChildAt(1);
        // Shadow.extract returns the ScriptWebView shadow set up by @Config, which gives access to
        // scripts and the last loaded URL.
        PlayerTestKit.ScriptWebView page = Shadow.extract(controls);
        Player exo = ((PlayerView) view.getChildAt(0)).getPlayer();
        // Default control URL with token "placeholder", ui=2 from the mute setting, and
        // volume=1.0, which matches ExoPlayer's starting volume.
        assertEquals("https://controls.example/releases/webview-controls/1.3/index.html?token=placeholder&ui=2&volume=1.0",
                page.getLastLoadedUrl());

        // The page-facing bridge object registered under "Controls_JS_API"; calls to it stand in
        // for events the page would send.
        JsControlBridge bridge = (JsControlBridge) page.getJavascriptInterface("Controls_JS_API");
        view.onStateChange(ExoPlayerUtils.STATE_PAUSED);
        view.onVolumeChange(0.5f);
        ShadowLooper.idleMainLooper();
        // The state and volume changes made before "ready" produce no scripts; they are held back,
        // not dropped.
        assertTrue(page.scripts.isEmpty());
        bridge.onControlEvent("ready", null, null, null);
        ShadowLooper.idleMainLooper();
        // Once "ready" arrives, the held events go out in arrival order. The single volume change
        // yields both a "muted" and a "volume" call.
        assertEquals(Arrays.asList("onPlayerEvent(\"paused\", \"null\", \"null\");", "onPlayerEvent(\"muted\", \"false\", \"null\");",
                "onPlayerEvent(\"volume\", \"0.5\", \"null\");"), page.scripts);

        bridge.onControlEvent("play", null, null, null);
        bridge.onControlEvent("currentTime", "90", null, null);
        bridge.onControlEvent("volume", "0.25", null, null);
        ShadowLooper.idleMainLooper();
        assertTrue(exo.getPlayWhenReady());
        // The page sends "currentTime" in seconds: "90" seeks the player to 90 000 ms.
        assertEquals(90_000, exo.getCurrentPosition());
        assertEquals(0.25f, exo.getVolume(), 0f);
        // A volume set from the page is echoed back to the page as a player event.
        assertEquals("onPlayerEvent(\"volume\", \"0.25\", \"null\");", page.scripts.get(page.scripts.size() - 1));
        bridge.onControlEvent("pause", null, null, null);
        ShadowLooper.idleMainLooper();
        assertFalse(exo.getPlayWhenReady());

        // A media item is set so the error path below has something to clear; a count of 0
        // afterwards shows it was removed.
        exo.setMediaItem(MediaItem.fromUri("https://cdn.example.com/vod/demo-plain/master.m3u8"));
        WebResourceError error = new WebResourceError() {
            @Override public int getErrorCode() { return android.webkit.WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        // A failed request that is not for the main frame (an image here) changes nothing: the
        // controls stay visible and no ErrorEvent is sent.
        page.getWebViewClient().onReceivedError(controls, request(Uri.parse("https://cdn.example.com/logo.png"), false), error);
        assertEquals(View.VISIBLE, controls.getVisibility()); // a failed image leaves the controls working
        assertTrue(events.isEmpty());
        // A main-frame failure of the control page hides the controls, clears the player's media
        // items and sends one ErrorEvent with the ixrilio_error_controls text.
        page.getWebViewClient().onReceivedError(controls, request(Uri.parse(page.getLastLoadedUrl()), true), error);
        assertEquals(View.GONE, controls.getVisibility());
        assertEquals(0, exo.getMediaItemCount());
        assertEquals(activity.getString(R.string.ixrilio_error_controls), ((ErrorEvent) events.get(0)).getMessage());
        view.prepare(new ExternalMedia("https://cdn.example.com/vod/demo-plain/master.m3u8", null, null, null, null, null, null, null), false);
        view.reload(); // the host tries again: the controls show again
        assertEquals(View.VISIBLE, controls.getVisibility());
    }

    /**
     * Proxy WebResourceRequest that answers getUrl and isForMainFrame; every other method returns
     * false.
     */
    private WebResourceRequest request(Uri url, boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {WebResourceRequest.class},
                (p, m, a) -> m.getName().equals("getUrl") ? url : m.getName().equals("isForMainFrame") ? mainFrame : false);
    }

    /** ui flags toggle on the default 6; the thin bar sets and clears four bits; setCustom writes as is. */
    @Test
    public void uiFlagsToggleOnTheDefault() {
        // Flags toggle on the default 6: setFullscreenControl(false) sets bit 1 (7),
        // setVolumeControl(true) clears bit 2 (4), and setMuteControl(true) clears bit 4 (2).
        assertEquals(7, new PlayerControlConfig.Builder().setFullscreenControl(false).build().get("ui"));
        assertEquals(4, new PlayerControlConfig.Builder().setVolumeControl(true).build().get("ui"));
        // The thin bar adds 120 (bits 8, 16, 32, 64), and hiding the controls adds 1024.
        assertEquals(6 | 120 | 1024, new PlayerControlConfig.Builder().setUseThinControlBar(true).setControlsVisible(false).build().get("ui"));
        // The result is back at the default 6, so setUseThinControlBar(false) leaves no trace of
        // the drag-handle or play2 setters called before it.
        assertEquals(6, new PlayerControlConfig.Builder().setUseDragHandle(true).setUsePlay2(true).setUseThinControlBar(false).build().get("ui"));
        // setCustom writes its value as is, after and over the flag toggles.
        assertEquals(0, new PlayerControlConfig.Builder().setMuteControl(false).setCustom("ui", 0).build().get("ui"));
    }

    /** The control URL: own URL's placeholders filled, each config entry as key=encoded JSON, controls_url left out. */
    @Test
    public void controlUrlCarriesTokenEncodedConfigAndVolume() {
        // A standalone control view with an error callback that does nothing.
        PlayerControlView controls = new PlayerControlView(RuntimeEnvironment.getApplication(), error -> { });
        controls.loadControl("placeholder", new PlayerControlConfig.Builder().enablePlugins(new String[] {"analytics"})
                .setCustom("title", "a b").setControlUrl("https://controls.example/own?t=[TOKEN]&[CONFIG]&v=[VOLUME]").build(), 0.5f);
        // Each placeholder is filled: the [CONFIG] entries are key=URL-encoded JSON joined by "&".
        // For example, "a b" becomes the JSON "a b", which encodes to %22a+b%22. The controls_url
        // entry itself is left out.
        assertEquals("https://controls.example/own?t=placeholder&plugins=%5B%22analytics%22%5D&title=%22a+b%22&v=0.5",
                shadowOf(controls).getLastLoadedUrl());
        controls.loadControl("placeholder", null, 0f);
        // With a null config the default URL's config part is empty, which leaves "&&", and 0f
        // prints as 0.0.
        assertEquals("https://controls.example/releases/webview-controls/1.3/index.html?token=placeholder&&volume=0.0",
                shadowOf(controls).getLastLoadedUrl());
    }

    @Test
    public void eventQueueHandsOutInArrivalOrder() {
        PlayerEventQueue queue = new PlayerEventQueue();
        queue.enqueue(new BridgeEvents.Player(BridgeEvents.Player.Type.PLAYING, null, null));
        queue.enqueue(new BridgeEvents.Player(BridgeEvents.Player.Type.PROGRESS, "3", null));
        assertEquals(BridgeEvents.Player.Type.PLAYING, queue.take().getType());
        assertEquals("3", queue.take().getArg1());
        assertTrue(queue.isEmpty());
        // take on an empty queue throws IndexOutOfBoundsException rather than returning null or
        // blocking.
        assertThrows(IndexOutOfBoundsException.class, queue::take);
    }
}
