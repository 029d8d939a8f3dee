package com.ixrilio.android.player.event.listener

import com.ixrilio.android.player.event.AdBreakStartEvent

interface OnAdBreakStartListener : EventListener {
    fun onAdBreakStart(event: AdBreakStartEvent)
}
