/*
 * Converts the integer state codes from ExoPlayerUtils into Ixrilio.State values. Callers must
 * pass only one of the five handled codes, because there is no fallback state. The mapping is
 * one-to-one, so each Ixrilio.State comes from exactly one code.
 */
package com.ixrilio.android.player.state

import com.ixrilio.android.common.utils.ExoPlayerUtils
import com.ixrilio.android.player.Ixrilio

object PlayerStateMapper {
    /**
     * Maps the ExoPlayerUtils state codes onto player states; any other value throws IllegalStateException.
     */
    fun mapState(mediaPlayerState: Int): Ixrilio.State {
        return when (mediaPlayerState) {
            ExoPlayerUtils.STATE_IDLE -> Ixrilio.State.IDLE
            ExoPlayerUtils.STATE_BUFFERING -> Ixrilio.State.BUFFERING
            ExoPlayerUtils.STATE_PLAYING -> Ixrilio.State.PLAYING
            ExoPlayerUtils.STATE_PAUSED -> Ixrilio.State.PAUSED
            ExoPlayerUtils.STATE_COMPLETED -> Ixrilio.State.COMPLETED
            else -> throw IllegalStateException("Unknown MediaPlayer state!")
        }
    }
}
