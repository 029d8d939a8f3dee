package com.ixrilio.android.player.event

data class FullscreenEvent(val isFullscreen: Boolean)
