/*
 * Robolectric test that finishes loading a page in MainActivity's web view, then answers the
 * page's scripts twice: once with a data-media-id result and once with an embed-container URL.
 * After each answer it checks that PlayerFragment opened for that media. The callback helper finds
 * the recorded script callbacks in the ScriptWebView shadow. The check helper asserts the
 * fragment's arguments, the expanded bottom sheet, the controls URL and the request in the api
 * log.
 */
package garsatix.com.gp;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.ixrilio.android.player.PlayerTestKit;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerTestKit.ScriptWebView.class)
public class PlayerFragmentTest {

    /** A /nyhetsshowen page's video embed (new and old form) opens the player sheet preparing that media, its controls loaded with the sheet's config. */
    @Test
    public void videoEmbedOpensPlayerFragmentPreparingThatMedia() throws Exception {
        try (PlayerTestKit.StandIn api = new PlayerTestKit.StandIn()) {
            PlayerTestKit.bindMediaService();
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Lets main-looper work due within 500 ms run before the web view is looked up.
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            WebView web = main.findViewById(R.id.webview);
            PlayerTestKit.ScriptWebView page = Shadow.extract(web);
            page.getWebViewClient().onPageFinished(web, "https://www.garsatix.se/nyhetsshowen");
            callback(page, "data-media-id").onReceiveValue("[\"demo-plain\",\"player-demo\"]");
            check(main, api, "demo-plain", "player-demo");
            // In the embed form, the media id and player id come from the URL's id and pi query
            // values.
            callback(page, "ixrilio-embed-container").onReceiveValue("[\"https://embed.example.com/player?id=demo-drm&pi=player-demo\"]");
            check(main, api, "demo-drm", "player-demo");
        }
    }

    /**
     * scripts and callbacks are parallel lists, so this returns the callback at the index of the
     * first matching script.
     */
    private static ValueCallback<String> callback(PlayerTestKit.ScriptWebView page, String scriptPart) {
        for (int i = 0; i < page.scripts.size(); i++) {
            if (page.scripts.get(i).contains(scriptPart)) return page.callbacks.get(i);
        }
        throw new AssertionError("no script with " + scriptPart);
    }

    private static void check(MainActivity main, PlayerTestKit.StandIn api, String mediaId, String playerId) throws Exception {
        ShadowLooper.idleMainLooper();
        PlayerFragment player = (PlayerFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container_view);
        assertEquals(mediaId + "/" + playerId, player.requireArguments().getString("mediaId") + "/" + player.requireArguments().getString("playerId"));
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(player.requireView().findViewById(R.id.bottomSheet)).getState());
        WebView controls = (WebView) ((ViewGroup) player.requireView().findViewById(R.id.player_view)).getChildAt(1);
        assertEquals("https://controls.example/releases/webview-controls/1.3/index.html?token=placeholder&"
                + "ui=2&plugins=%5B%22analytics%22%5D&volume=1.0", Shadows.shadowOf(controls).getLastLoadedUrl());
        String request = "GET /v1/media/" + mediaId + "?player_id=" + playerId + " -> 200";
        // Polls until the log holds the request line, since it may arrive after the checks above.
        PlayerTestKit.await(() -> api.log.contains(request));
    }
}
