package com.ixrilio.android.player.http;

import static org.junit.Assert.assertEquals;

import com.ixrilio.android.player.PlayerTestKit;
import com.ixrilio.android.player.network.model.Config;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccessTokenApiTest {

    @Test
    public void fetchConfigDeliversTheStandInsConfigParsed() throws Exception {
        // The StandIn constructor returns only after the server prints "listening on", so the
        // request cannot go out before the server is up.
        try (PlayerTestKit.StandIn api = new PlayerTestKit.StandIn()) {
            List<Config> got = new ArrayList<>();
            AccessTokenApi.INSTANCE.fetchConfig("demo-drm", "player-demo").subscribe(got::add);
            // The fetch delivers asynchronously; await idles the main looper for up to 10 s until
            // the first config arrives.
            PlayerTestKit.await(() -> !got.isEmpty());
            Config config = got.get(0);
            assertEquals("https://cdn.example.com/vod/demo-drm/master.m3u8", config.getMediaUrl());
            assertEquals("https://drm.example.com/widevine/license", config.getDrmConfig().getLicenseUrl());
            assertEquals("https://img.example.com/posters/demo-drm.jpg", config.getPosterImage());
            assertEquals("Svenska", config.getSubtitleTracks().getTracks().get(0).getLabel());
            assertEquals("Documentary", config.getMetadata().getCategoryName());
        }
    }
}
