package com.ixrilio.android.player.event.listener

import com.ixrilio.android.player.event.FullscreenEvent

interface OnFullscreenListener : EventListener {
    fun onFullscreen(event: FullscreenEvent)
}
