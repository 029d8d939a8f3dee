/*
 * Robolectric tests of ExoMediaPlayer's track lists and selection, TrackListExtractor's filtering,
 * and how IMA ad events reach IxrilioView. load builds a real selection from hand-made track
 * groups and feeds it to onTracksChanged, as preparing media would; the tests then read both the
 * recorded events and the selector's overrides. The fields are created again for each test, so
 * every test starts with a fresh player and an empty event list.
 */
package com.ixrilio.android.common.player;

import static com.ixrilio.android.player.PlayerTestKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static java.util.stream.Collectors.joining;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import app.player.tracks.selection.TrackListExtractor;
import com.google.ads.interactivemedia.v3.api.AdError;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventType;
import com.google.android.exoplayer2.*;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.source.*;
import com.google.android.exoplayer2.trackselection.*;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.video.VideoRendererEventListener;
import com.ixrilio.android.common.utils.ExoPlayerUtils;
import com.ixrilio.android.player.IxrilioView;
import com.ixrilio.android.player.R;
import com.ixrilio.android.player.event.*;
import com.ixrilio.android.player.exo.ExoMediaPlayer;
import com.ixrilio.android.player.media.ExternalMedia;
import com.ixrilio.android.player.track.model.*;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BasePlayerTest {
  private final Context ctx = RuntimeEnvironment.getApplication();
  private final PlayerView pv = new PlayerView(ctx);
  private final ExoMediaPlayer exo = new ExoMediaPlayer(ctx, pv);
  /**
   * This is the player's own selector, so overrides made through exo's setters can be read back
   * from its parameters.
   */
  private final DefaultTrackSelector selector = exo.getTrackSelector();
  private final IxrilioView view = new IxrilioView(ctx);
  /**
   * Events are kept in arrival order, and the assertions pick them out by index.
   */
  private final List<Object> events = new ArrayList<>();

  /**
   * Each consecutive width, height, bitrate triple becomes one format: 640, 360, 800000, 1280,
   * 720, 2500000 gives two video formats. With no triples a single format carries only MIME type,
   * language and label, and a trailing partial triple is dropped by the integer division.
   */
  private static TrackGroup group(String mime, String lang, String label, int... sizeAndBitrate) {
    List<Format> formats = new ArrayList<>();
    // Math.max keeps at least one format, as a TrackGroup with none cannot be built.
    for (int i = 0; i < Math.max(1, sizeAndBitrate.length / 3); i++) {
      Format.Builder f = new Format.Builder().setSampleMimeType(mime).setLanguage(lang).setLabel(label);
      if (sizeAndBitrate.length > 0) f.setWidth(sizeAndBitrate[3 * i]).setHeight(sizeAndBitrate[3 * i + 1]).setAverageBitrate(sizeAndBitrate[3 * i + 2]);
      formats.add(f.build());
    }
    return new TrackGroup(formats.toArray(new Format[0]));
  }

  /** Maps the media's track groups onto the player's renderers and reports them, as ExoPlayer does on preparing it. */
  private void load(TrackGroup... groups) throws Exception {
    // Real default renderers give real capabilities, so the selector decides which tracks are
    // supported as it would on a device; the listeners do nothing.
    Renderer[] renderers = new DefaultRenderersFactory(ctx).createRenderers(new Handler(Looper.getMainLooper()),
        new VideoRendererEventListener() {}, new AudioRendererEventListener() {}, cues -> {}, metadata -> {});
    RendererCapabilities[] caps = new RendererCapabilities[renderers.length];
    for (int i = 0; i < caps.length; i++) caps[i] = renderers[i].getCapabilities();
    TrackGroupArray array = new TrackGroupArray(groups);
    TrackSelectorResult result = selector.selectTracks(caps, array, new MediaSource.MediaPeriodId(new Object()), Timeline.EMPTY);
    // Activating the result makes getCurrentMappedTrackInfo return this mapping, which override()
    // and the player's track setters read.
    selector.onSelectionActivated(result.info);
    exo.onTracksChanged(array, new TrackSelectionArray(result.selections));
  }

  /**
   * Gives a renderer's override as "group:first track", or "none"; "0:1" means group 0, track 1 on
   * that renderer.
   */
  private String override(int renderer) {
    DefaultTrackSelector.SelectionOverride o = selector.getParameters()
        .getSelectionOverride(renderer, selector.getCurrentMappedTrackInfo().getTrackGroups(renderer));
    return o == null ? "none" : o.groupIndex + ":" + o.tracks[0];
  }

  /** Media with several tracks -> quality, audio and subtitle lists on IxrilioView; selecting fires the select events. */
  @Test
  public void tracksAreListedAndSelected() throws Exception {
    view.addEventListener(recorder(events));
    exo.addEventListener(view);
    // Three video qualities, two audio groups (one with a label, one with only a language) and two
    // subtitle languages.
    load(group(MimeTypes.VIDEO_H264, null, null, 640, 360, 800_000, 1280, 720, 2_500_000, 1920, 1080, 6_000_000),
        group(MimeTypes.AUDIO_AAC, "sv", "Svenska"), group(MimeTypes.AUDIO_AAC, "en", null),
        group(MimeTypes.TEXT_VTT, "sv", null), group(MimeTypes.TEXT_VTT, "en", null));
    // The first three events are the list events, in the order video, audio, subtitles.
    List<VideoTrack> video = ((VideoTracksEvent) events.get(0)).getTracks();
    List<AudioTrack> audio = ((AudioTracksEvent) events.get(1)).getTracks();
    List<SubtitleTrack> subs = ((SubtitleTracksEvent) events.get(2)).getTracks();
    // The quality list opens with an Auto entry at level -1, followed by levels 0 to 2 for the
    // three formats.
    assertEquals("Auto -1 0 1 2", video.get(0).getText() + video.stream().map(t -> " " + t.getLevel()).collect(joining()));
    // An audio track shows its label when it has one; the unlabelled "en" track shows its
    // language's display name.
    assertEquals("Svenska English", audio.get(0).getName() + " " + audio.get(1).getName());
    assertEquals(" sv en Captions off", subs.stream().map(t -> " " + t.getId()).collect(joining()));
    // Renderer 2, the text renderer, starts disabled, so no subtitles show until one is chosen.
    assertTrue(selector.getParameters().getRendererDisabled(2));

    exo.setVideoTrack(1);
    exo.setAudioTrack(1);
    exo.setSubtitleTrack("en");
    // Level 1 is the 720p format, track 1 of group 0; audio entry 1 is English, the second audio
    // group; "en" is the second text group and turns the text renderer back on.
    assertEquals("0:1 1:0 1:0 false", override(0) + " " + override(1) + " " + override(2) + " " + selector.getParameters().getRendererDisabled(2));
    exo.setSubtitleTrack("Captions off");
    exo.setVideoTrack(-1);
    exo.setAudioTrack(7);
    // "Captions off" disables the text renderer again, level -1 clears the video override back to
    // Auto, and audio index 7 is out of range and changes nothing.
    assertEquals("none true", override(0) + " " + selector.getParameters().getRendererDisabled(2));
    // The level 1 selection carries video.get(2) because index 0 holds the Auto entry; there is no
    // event for the out-of-range audio index.
    assertEquals(List.of(new VideoTrackSelectEvent(video.get(2)), new AudioTrackSelectEvent(audio.get(1)),
        new SubtitleTrackSelectEvent(subs.get(1)), new SubtitleTrackSelectEvent(subs.get(2)),
        new VideoTrackSelectEvent(video.get(0))), events.subList(3, events.size()));
  }

  /** TrackListExtractor: no choice of one quality (others above the cap or of unknown size), of untagged tracks, before mapping. */
  @Test
  public void trackListsOfferOnlyRealChoices() throws Exception {
    TrackListExtractor lists = new TrackListExtractor(ctx);
    Player player = pv.getPlayer();
    // Before anything is mapped there are no lists to offer.
    assertEquals(0, lists.getAudioTracks(player, selector).size());
    // The third video format has size 0x0, so its size is unknown; one audio group has a language
    // and one has none; the single subtitle group has no language.
    load(group(MimeTypes.VIDEO_H264, null, null, 640, 360, 800_000, 1280, 720, 2_500_000, 0, 0, 500_000),
        group(MimeTypes.AUDIO_AAC, "sv", null), group(MimeTypes.AUDIO_AAC, null, null), group(MimeTypes.TEXT_VTT, null, null));
    // Under a cap of 1,000,000 only the 360p format fits, and the unknown-size one does not count,
    // so there is nothing to choose and the list is empty.
    assertEquals(0, lists.getVideoTracks(player, selector, 1_000_000).size());
    // With a cap of 2,500,000 both sized formats fit, so a list is offered, three entries long.
    assertEquals(3, lists.getVideoTracks(player, selector, 2_500_000).size());
    // Only one audio group has a language, so there is no real choice.
    assertEquals(0, lists.getAudioTracks(player, selector).size());
    assertEquals(0, lists.getSubtitleTracks(player, selector).size());
  }

  /** IMA ad events -> IxrilioView's ad events, controls hidden during the break, content time frozen during ads. */
  @Test
  public void imaAdEventsReachTheView() throws Exception {
    view.addEventListener(recorder(events));
    exo.addAdEventListener(view);
    view.setUseControls(true);
    // Child 1 holds the view's controls; the other test reads child 0 as the PlayerView.
    View controls = view.getChildAt(1);
    assertEquals(C.TIME_UNSET, exo.getDuration()); // not known before the media is
    exo.prepare(new ExternalMedia(wav(2).toString(), null, null, null, null, null, null, null), pv);
    // step advances until preparation ends with the player paused; exo reports positions and
    // durations in seconds.
    step(() -> exo.getPlaybackState() == ExoPlayerUtils.STATE_PAUSED);
    exo.seek(1);
    assertEquals("1/2", exo.getCurrentPosition() + "/" + exo.getDuration());

    // Asking to pause the content opens the ad break, which hides the controls and sends
    // AdBreakStartEvent.
    exo.onAdEvent(ima(AdEvent.class, AdEventType.CONTENT_PAUSE_REQUESTED));
    assertEquals(View.GONE, controls.getVisibility());
    exo.prepare(new ExternalMedia(wav(1).toString(), null, null, null, null, null, null, null), pv); // the ad's media
    // The underlying player reports milliseconds, while exo still shows the content's frozen 1/2
    // for as long as the ad lasts.
    step(() -> pv.getPlayer().getDuration() == 1000);
    assertEquals("1/2", exo.getCurrentPosition() + "/" + exo.getDuration());
    exo.onAdEvent(ima(AdEvent.class, AdEventType.STARTED));
    exo.onAdEvent(ima(AdEvent.class, AdEventType.PAUSED));
    // A paused ad brings the controls back so the viewer can resume; RESUMED hides them again.
    assertEquals(View.VISIBLE, controls.getVisibility());
    exo.onAdEvent(ima(AdEvent.class, AdEventType.RESUMED));
    assertEquals(View.GONE, controls.getVisibility());
    for (AdEventType t : new AdEventType[] {AdEventType.COMPLETED, AdEventType.CLICKED, AdEventType.SKIPPED,
        AdEventType.LOG, AdEventType.CONTENT_RESUME_REQUESTED}) exo.onAdEvent(ima(AdEvent.class, t));
    // Asking to resume the content ends the break and shows the controls; LOG produces no event of
    // its own on the view.
    assertEquals(View.VISIBLE, controls.getVisibility());
    // Once the break is over, the frozen values are gone and exo reports the media now loaded, the
    // one-second item, at its start.
    assertEquals("0/1", exo.getCurrentPosition() + "/" + exo.getDuration());
    AdError error = new AdError(AdError.AdErrorType.PLAY, AdError.AdErrorCode.VIDEO_PLAY_ERROR, "ad failed");
    exo.onAdError(ima(AdErrorEvent.class, error));
    assertEquals("AdBreakStartEvent, AdStartEvent, AdPauseEvent, AdResumeEvent, AdCompleteEvent, AdClickEvent, "
        + "AdSkipEvent, AdBreakCompleteEvent", log(events.subList(0, 8)));
    // The ad error comes ninth, with its message taken from the app's string resources.
    assertEquals(new com.ixrilio.android.player.event.AdErrorEvent(error, ctx.getString(R.string.ixrilio_error_ad)), events.get(8));
    exo.release();
  }
}
