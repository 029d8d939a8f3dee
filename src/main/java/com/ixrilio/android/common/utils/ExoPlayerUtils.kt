package com.ixrilio.android.common.utils

import com.google.android.exoplayer2.Player

object ExoPlayerUtils {
    const val STATE_IDLE = 0
    const val STATE_BUFFERING = 1
    const val STATE_PLAYING = 2
    const val STATE_PAUSED = 3
    const val STATE_COMPLETED = 4

    /**
     * Maps ExoPlayer's playWhenReady and playback state to the codes PlayerStateMapper reads: a
     * ready player is playing or paused depending on playWhenReady.
     */
    fun convertState(playWhenReady: Boolean, playbackState: Int): Int {
        return when (playbackState) {
            Player.STATE_BUFFERING -> STATE_BUFFERING
            Player.STATE_READY -> if (playWhenReady) STATE_PLAYING else STATE_PAUSED
            Player.STATE_ENDED -> STATE_COMPLETED
            else -> STATE_IDLE
        }
    }
}
