/*
 * Declares the MediaPlayer contract for Cast playback. Listeners receive a Boolean session state,
 * prepare loads optional external media at a start position, and setControlView attaches a
 * PlayerControlView that is shown by default.
 */
package com.ixrilio.android.common.player

import com.ixrilio.android.player.media.ExternalMedia
import com.google.android.exoplayer2.ui.PlayerControlView
import java.io.IOException

interface ChromecastMediaPlayer : MediaPlayer {

    interface ChromecastSessionStateEventListener {
        @Throws(IOException::class)
        fun onChromecastSessionStateChange(state: Boolean)
    }

    val isChromecastSessionAvailable: Boolean
    fun addChromecastSessionEventListener(listener: ChromecastSessionStateEventListener)
    fun removeChromecastSessionEventListener(listener: ChromecastSessionStateEventListener)

    fun prepare(media: ExternalMedia?, position: Long)
    fun setControlView(controlView: PlayerControlView, controlVisibility: Boolean = true)
}
