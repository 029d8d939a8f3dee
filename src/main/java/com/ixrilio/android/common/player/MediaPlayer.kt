package com.ixrilio.android.common.player

import com.ixrilio.android.player.track.model.AudioTrack
import com.ixrilio.android.player.track.model.SubtitleTrack
import com.ixrilio.android.player.track.model.VideoTrack
import com.google.ads.interactivemedia.v3.api.AdError
import com.google.android.exoplayer2.ExoPlaybackException

/**
 * A player that plays ExternalMedia. Positions and durations are in whole seconds; states are the
 * codes of ExoPlayerUtils.convertState.
 */
interface MediaPlayer {

    interface EventListener {
        fun onStateChange(state: Int)
        fun onPlaybackError(error: ExoPlaybackException)
        fun onVideoTracks(tracks: ArrayList<VideoTrack>)
        fun onAudioTracks(tracks: ArrayList<AudioTrack>)
        fun onSubtitleTracks(tracks: ArrayList<SubtitleTrack>)
        fun onVideoTrackSelect(track: VideoTrack)
        fun onAudioTrackSelect(track: AudioTrack)
        fun onSubtitleTrackSelect(track: SubtitleTrack)
    }

    interface AdEventListener {
        fun onAdBreakStart()
        fun onAdBreakComplete()
        fun onAdStart()
        fun onAdPause()
        fun onAdResume()
        fun onAdComplete()
        fun onAdClick()
        fun onAdSkip()
        fun onAdError(error: AdError)
    }

    fun addEventListener(listener: EventListener)
    fun removeListener(listener: EventListener)
    fun addAdEventListener(listener: AdEventListener)
    fun removeAdEventListener(listener: AdEventListener)

    fun getCurrentPosition(): Long
    fun getDuration(): Long
    fun getPlaybackState(): Int

    fun play()
    fun pause()
    fun stop()
    fun release()
    fun seek(position: Long)
    fun setSpeed(speed: Float)
    fun setVideoTrack(level: Int)
    fun setAudioTrack(id: Int)
    fun setSubtitleTrack(id: String)
}
