/*
 * Stand-in for the ExoPlayer IMA extension's ImaAdsLoader (the ad service), not the real SDK: the
 * extension is not served here. It is a plain AdsLoader that loads no ads: for each ads media
 * source it reports an ad playback state without ad groups, so the content plays with no ads. The
 * listeners and SDK settings given to the Builder go unused, as no ad is played.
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
    public Builder(Context context) {
    }

    public Builder setAdEventListener(AdEvent.AdEventListener adEventListener) {
      return this;
    }

    public Builder setAdErrorListener(AdErrorEvent.AdErrorListener adErrorListener) {
      return this;
    }

    public Builder setImaSdkSettings(ImaSdkSettings imaSdkSettings) {
      return this;
    }

    public ImaAdsLoader build() {
      return new ImaAdsLoader();
    }
  }

  private ImaAdsLoader() {
  }

  @Override
  public void setPlayer(@Nullable Player player) {
    // No ad is played, so the player is not needed.
  }

  @Override
  public void release() {
    // Nothing is held.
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
