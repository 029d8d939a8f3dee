/*
 * Robolectric test that plays a generated 5-second silent WAV through ExoMediaPlayer. An
 * IxrilioView, registered as the player's listener, turns state changes into recorded events. The
 * test then prepares further ExternalMedia and checks how the ad tag, ad waterfall, DRM and
 * subtitles end up in ExoPlayer's MediaItem.
 */
package com.ixrilio.android.player.exo;

import static com.ixrilio.android.player.PlayerTestKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ui.PlayerView;
import com.ixrilio.android.player.Ixrilio.State;
import com.ixrilio.android.player.IxrilioView;
import com.ixrilio.android.player.media.ExternalMedia;
import com.ixrilio.android.player.media.Subtitle;
import com.ixrilio.android.player.media.ad.AdBreak;
import com.ixrilio.android.player.media.drm.DrmConfig;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExoMediaPlayerTest {

  /** Local media plays through ExoMediaPlayer; IxrilioView, its listener, turns the states into events. */
  @Test
  public void playsLocalMediaAndBuildsMediaItems() throws Exception {
    Context ctx = RuntimeEnvironment.getApplication();
    PlayerView pv = new PlayerView(ctx);
    ExoMediaPlayer exo = new ExoMediaPlayer(ctx, pv);
    IxrilioView view = new IxrilioView(ctx);
    List<Object> events = new ArrayList<>();
    view.addEventListener(recorder(events));
    // The view listens to the player, and the view's own recorder sees the events it builds from
    // the player's states.
    exo.addEventListener(view);
    // 5 seconds at 8 kHz, 16-bit mono is 80 000 bytes of silence.
    String url = wav(5).toString();

    exo.prepare(new ExternalMedia(url, null, null, null, null, null, null, null), pv);
    // step lets ExoPlayer's thread and the main looper run; preparing without play settles in
    // PAUSED.
    step(() -> view.getPlaybackState() == State.PAUSED);
    exo.play();
    assertEquals(State.PLAYING, view.getPlaybackState());
    exo.pause();
    assertEquals(State.PAUSED, view.getPlaybackState());
    exo.seek(3);
    exo.play();
    step(() -> view.getPlaybackState() == State.COMPLETED);
    // Loading buffers from IDLE and lands in PAUSED. The seek re-buffers from PAUSED before
    // playing resumes, and playback runs on to completion.
    assertEquals("BufferEvent(oldState=IDLE), PauseEvent(oldState=BUFFERING), PlayEvent(oldState=PAUSED), "
        + "PauseEvent(oldState=PLAYING), BufferEvent(oldState=PAUSED), PlayEvent(oldState=BUFFERING), "
        + "CompleteEvent(oldState=PLAYING)", log(events));

    // An ad tag wins over the waterfall; subtitles and DRM reach the media item.
    ArrayList<AdBreak> waterfall = new ArrayList<>(List.of(new AdBreak(AdBreak.Roll.PRE, List.of("https://ads.example/pre"), null)));
    DrmConfig drm = new DrmConfig(DrmConfig.Scheme.WIDEVINE, "https://drm.example/license", false, null);
    List<Subtitle> subs = List.of(new Subtitle("Svenska", "https://cdn.example/sv.vtt", null));
    // ExternalMedia takes its arguments by position: waterfall second, DRM third, subtitles fifth
    // and ad tag seventh.
    exo.prepare(new ExternalMedia(url, waterfall, drm, null, subs, null, "https://ads.example/tag", null), pv);
    MediaItem.PlaybackProperties item = pv.getPlayer().getCurrentMediaItem().playbackProperties;
    assertEquals("https://ads.example/tag", item.adsConfiguration.adTagUri.toString());
    // The WIDEVINE scheme maps to ExoPlayer's Widevine UUID.
    assertEquals(C.WIDEVINE_UUID, item.drmConfiguration.uuid);
    assertEquals("https://drm.example/license", item.drmConfiguration.licenseUri.toString());
    MediaItem.Subtitle sub = item.subtitles.get(0);
    assertEquals("https://cdn.example/sv.vtt Svenska text/vtt", sub.uri + " " + sub.language + " " + sub.mimeType);

    // Without an ad tag the waterfall goes to the ads loader as VMAP.
    exo.prepare(new ExternalMedia(url, waterfall, null, null, null, null, null, null), pv);
    String adUri = pv.getPlayer().getCurrentMediaItem().playbackProperties.adsConfiguration.adTagUri.toString();
    String vmap = new String(Base64.decode(adUri.substring(adUri.indexOf(',') + 1), Base64.DEFAULT));
    // Without a tag, the waterfall becomes a data:text/xml URI with base64 after the comma; the
    // decoded VMAP holds the pre-roll tag in CDATA.
    assertTrue(adUri + " " + vmap, adUri.startsWith("data:text/xml") && vmap.contains("<![CDATA[https://ads.example/pre]]>"));
    exo.release();
  }
}
