/*
 * Wraps a SimpleExoPlayer so that it plays external media with IMA ads and reports volume changes.
 * initPlayer builds an ads loader, passes it into the media source factory, then attaches the
 * built player to both the loader and the PlayerView. prepare turns the media into a media item
 * carrying an ad tag, a VMAP waterfall or no ads. Changing the IMA settings tears down and
 * rebuilds the whole player.
 */
package com.ixrilio.android.player.exo

import android.content.Context
import com.ixrilio.android.common.player.BasePlayer
import com.ixrilio.android.common.player.NativeMediaPlayer
import com.ixrilio.android.player.media.ExternalMedia
import com.ixrilio.android.player.media.MediaItemFactory
import com.ixrilio.android.player.media.ima.ImaSettings
import com.ixrilio.android.player.vmap.ImaAdsFactory
import com.ixrilio.android.player.vmap.VmapBuilder
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.audio.AudioListener
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader
import com.google.android.exoplayer2.ui.PlayerView
import java.io.IOException
import java.util.concurrent.CopyOnWriteArraySet

class ExoMediaPlayer(private val context: Context, private val playerView: PlayerView) : BasePlayer<SimpleExoPlayer>(context), NativeMediaPlayer, AudioListener {

    /**
     * Read only inside initPlayer, so new settings take effect only through setImaSettings, which
     * rebuilds the player.
     */
    private var imaSettings: ImaSettings? = null
    private var adsLoader: ImaAdsLoader? = null
    /**
     * The volume held before muting, which is restored on unmute; it starts at full volume.
     */
    private var savedVolume = 1.0f

    /**
     * Copy-on-write set: duplicate listeners are ignored, and listeners may add or remove
     * themselves while a volume change is being dispatched.
     */
    private val audioEventListeners = CopyOnWriteArraySet<NativeMediaPlayer.AudioEventListener>()

    init {
        initPlayer(playerView)
    }

    private fun initPlayer(playerView: PlayerView) {
        // A rebuild first releases the current player, its listeners and its ads loader.
        if (isPlayerInitialized()) {
            release()
        }

        val adsLoader = ImaAdsFactory.createAdsLoader(context, this, this, imaSettings)

        val exoPlayerBuilder = SimpleExoPlayer.Builder(context, DefaultRenderersFactory(context))
                .setMediaSourceFactory(ImaAdsFactory.createMediaSourceFactory(context, playerView, adsLoader))
                .setTrackSelector(trackSelector)

        val player = exoPlayerBuilder.build().apply {
            // The ads loader needs the finished player, but the player's builder needs the
            // loader's media source factory, so the link is made after build.
            adsLoader.setPlayer(this)
        }

        this.player = player
        playerView.player = player
        player.addAudioListener(this)
        player.addListener(this)

        this.adsLoader = adsLoader
    }

    override fun addAudioEventListener(listener: NativeMediaPlayer.AudioEventListener) {
        audioEventListeners.add(listener)
    }

    override fun getVolume(): Float {
        return player.volume
    }

    /**
     * Example: muting at 0.6 saves 0.6 and unmuting restores 0.6. Muting twice saves 0, so
     * unmuting then falls back to 1.
     */
    override fun mute(state: Boolean) {
        if (state) {
            savedVolume = player.volume
            player.volume = 0f
        } else {
            player.volume = if (savedVolume > 0f) {
                savedVolume
            } else {
                1f
            }
        }
    }

    /**
     * Fires for every volume change, including those made by mute and setVolume.
     */
    override fun onVolumeChanged(volume: Float) {
        super<AudioListener>.onVolumeChanged(volume)
        audioEventListeners.forEach {
            it.onVolumeChange(volume)
        }
    }

    @Throws(IOException::class)
    override fun prepare(media: ExternalMedia, playerView: PlayerView) {
        val adTag = media.getAdScheduleUrl()
        val waterfall = media.getAdScheduleWaterfall()

        // Priority: ad tag first, then a non-empty waterfall turned into VMAP, otherwise a media
        // item without ads.
        val mediaItem = adTag?.let {
            MediaItemFactory.newMediaItemForAdTag(media.getMediaUrl(), media.getMimeType(), adTag, media.getSubtitles(), media.getDrmConfig())
        } ?: waterfall?.takeIf { it.isNotEmpty() }?.let { ads ->
            MediaItemFactory.newMediaItemForResponse(media.getMediaUrl(), media.getMimeType(), VmapBuilder.buildVmap(ads), media.getSubtitles(), media.getDrmConfig())
        } ?: MediaItemFactory.newMediaItem(media.getMediaUrl(), media.getMimeType(), media.getSubtitles(), media.getDrmConfig())

        // The cap is stored and also pushed to the track selector. Without a cap, the previous
        // limit stays in place.
        media.getMaxVideoBitrate()?.let {
            maxVideoBitrate = it.toInt()
            trackSelector.setParameters(trackSelector.buildUponParameters()
                    .setMaxVideoBitrate(it.toInt()))
        }

        player.setMediaItem(mediaItem)
        player.prepare()
    }

    /**
     * Listeners are detached before the base release so that no callbacks reach a released player.
     * The ads loader is released last.
     */
    override fun release() {
        player.removeListener(this)
        player.removeAudioListener(this)
        super.release()
        adsLoader?.release()
    }

    override fun removeAudioEventListener(listener: NativeMediaPlayer.AudioEventListener) {
        audioEventListeners.remove(listener)
    }

    override fun setImaSettings(imaSettings: ImaSettings?) {
        this.imaSettings = imaSettings
        initPlayer(playerView)
    }

    override fun setVideoScalingMode(videoScalingMode: Int) {
        player.videoScalingMode = videoScalingMode
    }

    override fun setVolume(volume: Float) {
        player.volume = volume
    }
}
