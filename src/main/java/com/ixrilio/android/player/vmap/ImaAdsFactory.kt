/*
 * Builds the IMA ads loader with the caller's event and error listeners and an optional SDK
 * language, then hands that loader and the player view to a media source factory. The loader must
 * exist before the factory is made, and the provider lambda returns this same loader for every
 * media item that carries an ad tag.
 */
package com.ixrilio.android.player.vmap

import android.content.Context
import com.ixrilio.android.player.media.ima.ImaSettings
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.ui.PlayerView

object ImaAdsFactory {

  fun createAdsLoader(
      context: Context,
      adEventListener: AdEvent.AdEventListener,
      adErrorListener: AdErrorEvent.AdErrorListener,
      imaSettings: ImaSettings?
  ): ImaAdsLoader {
    val builder = ImaAdsLoader.Builder(context)
        .setAdEventListener(adEventListener)
        .setAdErrorListener(adErrorListener)
    // Only a non-null language replaces the SDK settings; with no settings or no language the
    // loader keeps the SDK's defaults.
    imaSettings?.language?.let { language ->
      builder.setImaSdkSettings(ImaSdkFactory.getInstance().createImaSdkSettings().apply { this.language = language })
    }
    return builder.build()
  }

  /**
   * Media items with an ad tag are played through the ads loader, with the player view as the ad
   * view.
   */
  fun createMediaSourceFactory(context: Context, playerView: PlayerView, adsLoader: ImaAdsLoader): DefaultMediaSourceFactory {
    return DefaultMediaSourceFactory(context)
        .setAdsLoaderProvider { adsLoader }
        .setAdViewProvider(playerView)
  }
}
