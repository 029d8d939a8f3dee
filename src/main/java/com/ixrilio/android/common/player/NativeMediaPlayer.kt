/*
 * Declares the MediaPlayer contract for on-device playback. It adds volume access with change
 * listeners, muting, IMA ad settings and a video scaling mode, and its prepare binds external
 * media to a PlayerView and may throw IOException.
 */
package com.ixrilio.android.common.player

import com.ixrilio.android.player.media.ExternalMedia
import com.ixrilio.android.player.media.ima.ImaSettings
import com.google.android.exoplayer2.ui.PlayerView
import java.io.IOException

interface NativeMediaPlayer : MediaPlayer {
    interface AudioEventListener {
        fun onVolumeChange(volume: Float)
    }

    fun getVolume(): Float
    fun setVolume(volume: Float)

    fun addAudioEventListener(listener: AudioEventListener)
    fun removeAudioEventListener(listener: AudioEventListener)

    fun mute(state: Boolean)

    @Throws(IOException::class)
    fun prepare(media: ExternalMedia, playerView: PlayerView)

    fun setImaSettings(imaSettings: ImaSettings?)
    fun setVideoScalingMode(videoScalingMode: Int)
}
