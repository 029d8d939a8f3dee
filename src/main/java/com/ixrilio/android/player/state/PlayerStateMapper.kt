package com.ixrilio.android.player.state

import com.ixrilio.android.player.Ixrilio

object PlayerStateMapper {
    /**
     * Maps integer states 0 to 4 onto player states; any other value throws IllegalStateException.
     */
    fun mapState(mediaPlayerState: Int): Ixrilio.State {
        return when (mediaPlayerState) {
            0 -> Ixrilio.State.IDLE
            1 -> Ixrilio.State.BUFFERING
            2 -> Ixrilio.State.PLAYING
            3 -> Ixrilio.State.PAUSED
            4 -> Ixrilio.State.COMPLETED
            else -> throw IllegalStateException("Unknown MediaPlayer state!")
        }
    }
}
