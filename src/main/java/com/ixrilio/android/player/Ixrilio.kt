package com.ixrilio.android.player

import com.ixrilio.android.common.player.ChromecastMediaPlayer
import com.ixrilio.android.player.control.PlayerControlConfig
import com.ixrilio.android.player.event.listener.EventListener
import com.ixrilio.android.player.fullscreen.FullscreenManager
import com.ixrilio.android.player.media.ExternalMedia
import com.ixrilio.android.player.media.IxrilioMedia
import com.ixrilio.android.player.media.ima.ImaSettings

/**
 * The player as its users see it. Positions and durations are in whole seconds.
 */
interface Ixrilio {

    enum class State {
        IDLE,
        BUFFERING,
        PLAYING,
        PAUSED,
        COMPLETED
    }

    fun addEventListener(listener: EventListener)
    fun removeEventListener(listener: EventListener)

    fun getCurrentPosition(): Long
    fun getDuration(): Long
    fun getPlaybackState(): State
    fun getUseControls(): Boolean
    fun hideControls(shouldHide: Boolean)
    fun isFullscreen(): Boolean
    fun mute(state: Boolean)
    fun pause()
    fun play()
    fun prepare(media: ExternalMedia, autoStart: Boolean)
    fun prepare(media: IxrilioMedia, autoStart: Boolean)
    fun reload()
    fun seek(position: Long)
    fun setAudioTrack(id: Int)
    fun setChromecastMediaPlayer(chromecastMediaPlayer: ChromecastMediaPlayer)
    fun setControlConfig(config: PlayerControlConfig)
    fun setFullscreen(isFullscreen: Boolean)
    fun setFullscreen(isFullscreen: Boolean, screenOrientation: Int?)
    fun setFullscreenControlOrientation(controlOrientation: Boolean)
    fun setFullscreenManager(manager: FullscreenManager)
    fun setImaSettings(imaSettings: ImaSettings)
    fun setResizeMode(resizeMode: Int)
    fun setSpeed(speed: Float)
    fun setSubtitleTrack(id: String)
    fun setUseControls(useControls: Boolean)
    fun setVideoScalingMode(mode: Int)
    fun setVideoTrack(id: Int)
    fun setVolume(volume: Float)
    fun stop()
}
