/*
 * Stand-in for the ExoPlayer IMA extension's ImaAdsLoader (the ad service), not the real SDK: the
 * extension is not served here. It is a plain AdsLoader that loads no ads: for each ads media
 * source it reports an ad playback state without ad groups, so the content plays with no ads. The
 * listeners and SDK settings given to the Builder are kept but never called, as no ad is played.
 */
package com.google.android.exoplayer2.ext.ima;

import android.content.Context;
import androidx.annotation.Nullable;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.ads.AdPlaybackState;
import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.source.ads.AdsMediaSource;
import com.google.android.exoplayer2.ui.AdViewProvider;
import com.google.android.exoplayer2.upstream.DataSpec;
import java.io.IOException;

public final class ImaAdsLoader implements AdsLoader {

  public static final class Builder {
    private final Context context;
    @Nullable private AdEvent.AdEventListener adEventListener;
    @Nullable private AdErrorEvent.AdErrorListener adErrorListener;
    @Nullable private ImaSdkSettings imaSdkSettings;

    public Builder(Context context) {
      this.context = context.getApplicationContext();
    }

    public Builder setAdEventListener(AdEvent.AdEventListener adEventListener) {
      this.adEventListener = adEventListener;
      return this;
    }

    public Builder setAdErrorListener(AdErrorEvent.AdErrorListener adErrorListener) {
      this.adErrorListener = adErrorListener;
      return this;
    }

    public Builder setImaSdkSettings(ImaSdkSettings imaSdkSettings) {
      this.imaSdkSettings = imaSdkSettings;
      return this;
    }

    public ImaAdsLoader build() {
      return new ImaAdsLoader(context, adEventListener, adErrorListener, imaSdkSettings);
    }
  }

  private final Context context;
  @Nullable private final AdEvent.AdEventListener adEventListener;
  @Nullable private final AdErrorEvent.AdErrorListener adErrorListener;
  @Nullable private final ImaSdkSettings imaSdkSettings;
  @Nullable private Player player;

  private ImaAdsLoader(
      Context context,
      @Nullable AdEvent.AdEventListener adEventListener,
      @Nullable AdErrorEvent.AdErrorListener adErrorListener,
      @Nullable ImaSdkSettings imaSdkSettings) {
    this.context = context;
    this.adEventListener = adEventListener;
    this.adErrorListener = adErrorListener;
    this.imaSdkSettings = imaSdkSettings;
  }

  @Override
  public void setPlayer(@Nullable Player player) {
    this.player = player;
  }

  @Override
  public void release() {
    player = null;
  }

  @Override
  public void setSupportedContentTypes(int... contentTypes) {
    // Every content type plays: no ads are inserted into any of them.
  }

  /** Reports an ad playback state without ad groups, which lets the content play on its own. */
  @Override
  public void start(
      AdsMediaSource adsMediaSource,
      DataSpec adTagDataSpec,
      Object adsId,
      AdViewProvider adViewProvider,
      EventListener eventListener) {
    eventListener.onAdPlaybackState(new AdPlaybackState(adsId));
  }

  @Override
  public void stop(AdsMediaSource adsMediaSource, EventListener eventListener) {
    // Nothing is loading.
  }

  @Override
  public void handlePrepareComplete(AdsMediaSource adsMediaSource, int adGroupIndex, int adIndexInAdGroup) {
    // No ad media is ever prepared.
  }

  @Override
  public void handlePrepareError(
      AdsMediaSource adsMediaSource, int adGroupIndex, int adIndexInAdGroup, IOException exception) {
    // No ad media is ever prepared.
  }
}
