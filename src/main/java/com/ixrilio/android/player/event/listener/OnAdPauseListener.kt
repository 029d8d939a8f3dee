package com.ixrilio.android.player.event.listener

import com.ixrilio.android.player.event.AdPauseEvent

interface OnAdPauseListener : EventListener {
    fun onAdPause(event: AdPauseEvent)
}
