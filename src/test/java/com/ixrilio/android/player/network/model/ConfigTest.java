/*
 * Robolectric tests of how Config, parsed by JsonMapper from platform JSON, picks one media URL
 * and its DRM from the different shapes of src, groups IMA ads into breaks, and adds a scheme to
 * scheme-less URLs.
 */
package com.ixrilio.android.player.network.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixrilio.android.player.http.json.JsonMapper;
import com.ixrilio.android.player.media.ad.AdBreak;
import com.ixrilio.android.player.media.drm.DrmConfig;
import java.util.Arrays;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The config rules IxrilioView.prepare(IxrilioMedia) builds ExternalMedia from. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
    /**
     * DRM fragments for src objects; only the Widevine key is kept, and a source carrying only
     * PlayReady is dropped.
     */
    private static final String WIDEVINE = "\"drm\": {\"com.widevine.alpha\": {\"license_server\": \"https://drm.example.com/wv\"}}";
    private static final String PLAYREADY = "\"drm\": {\"com.microsoft.playready\": {\"license_server\": \"https://drm.example.com/pr\"}}";

    private static Config parse(String json) {
        return JsonMapper.INSTANCE.fromJson(json, Config.class);
    }

    private static String url(String src) {
        return parse("{\"src\": " + src + "}").getMediaUrl();
    }

    @Test
    public void eachSrcShapeGivesOneUrlPreferringHlsAndDroppingNonWidevineDrm() {
        // A plain string src comes back unchanged, even without a scheme, unlike the poster.
        assertEquals("//cdn.example.com/a.mp4", url("\"//cdn.example.com/a.mp4\""));
        assertEquals("https://c.example/b.m3u8", url("[\"https://c.example/a.mp4\", \"https://c.example/b.m3u8\"]"));
        // Among plain strings an .m3u8 entry wins; with none, the first entry is used.
        assertEquals("https://c.example/a.mp4", url("[\"https://c.example/a.mp4\", \"https://c.example/b.mp4\"]"));
        Config object = parse("{\"src\": {\"src\": \"https://c.example/a.m3u8\", " + WIDEVINE + "}}");
        assertEquals("https://c.example/a.m3u8", object.getMediaUrl());
        assertEquals(new DrmConfig(DrmConfig.Scheme.WIDEVINE, "https://drm.example.com/wv", false, null), object.getDrmConfig());
        // A source whose only DRM is PlayReady is dropped, so a lone one gives no URL at all.
        assertNull(url("{\"src\": \"https://c.example/a.m3u8\", " + PLAYREADY + "}"));
        Config objects = parse("{\"src\": [{\"src\": \"https://c.example/a.mp4\"}, {\"src\": \"https://c.example/b.m3u8\", " + PLAYREADY
                + "}, {\"src\": \"https://c.example/c.mp4\", " + WIDEVINE + "}]}");
        // The PlayReady HLS entry is dropped. With no HLS left, the first remaining entry wins
        // with its own DRM, which is none, even though a later entry has Widevine.
        assertEquals("https://c.example/a.mp4", objects.getMediaUrl());
        assertNull(objects.getDrmConfig());
        // A Widevine HLS entry beats an earlier plain mp4.
        assertEquals("https://c.example/c.m3u8", url("[{\"src\": \"https://c.example/a.mp4\"}, {\"src\": \"https://c.example/c.m3u8\", " + WIDEVINE + "}]"));
    }

    @Test
    public void adsSharingATimeFormOneBreakInPlayOrderWithSchemeLessTagsMadeHttps() {
        Config config = parse("{\"src\": \"https://c.example/a.m3u8\", \"ima\": {\"ads\": ["
                + "{\"time\": -1, \"adTag\": \"https://ads.example.com/post\"}, {\"time\": 30, \"adTag\": \"//ads.example.com/mid30\"},"
                + "{\"time\": 0, \"adTag\": \"https://ads.example.com/pre\"}, {\"time\": 10, \"adTag\": \"https://ads.example.com/mid10\"},"
                + "{\"time\": 30, \"adTag\": \"https://ads.example.com/mid30b\"}]}}");
        // Time 0 becomes PRE and -1 becomes POST, both with a null offset; other times become MID
        // with the offset in seconds. Entries sharing time 30 merge in input order, breaks run
        // pre, mids ascending, post, and "//ads..." gains https:.
        assertEquals(Arrays.asList(
                new AdBreak(AdBreak.Roll.PRE, Collections.singletonList("https://ads.example.com/pre"), null),
                new AdBreak(AdBreak.Roll.MID, Collections.singletonList("https://ads.example.com/mid10"), 10L),
                new AdBreak(AdBreak.Roll.MID, Arrays.asList("https://ads.example.com/mid30", "https://ads.example.com/mid30b"), 30L),
                new AdBreak(AdBreak.Roll.POST, Collections.singletonList("https://ads.example.com/post"), null)),
                config.getIma().getAdBreaks());
    }

    @Test
    public void schemeLessPosterIsMadeHttps() {
        assertEquals("https://img.example.com/p.jpg", parse("{\"src\": \"a\", \"poster\": \"//img.example.com/p.jpg\"}").getPosterImage());
        // A URL that already has a scheme is kept, even plain http.
        assertEquals("http://img.example.com/p.jpg", parse("{\"src\": \"a\", \"poster\": \"http://img.example.com/p.jpg\"}").getPosterImage());
    }
}
