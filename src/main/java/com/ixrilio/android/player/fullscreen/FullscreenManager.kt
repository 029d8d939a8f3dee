package com.ixrilio.android.player.fullscreen

/**
 * Enters and leaves fullscreen for the player view.
 */
interface FullscreenManager {
    fun enterFullscreen()
    fun exitFullscreen()
}
