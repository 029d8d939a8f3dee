package com.ixrilio.android.player.event.listener

import com.ixrilio.android.player.event.AdBreakCompleteEvent

interface OnAdBreakCompleteListener : EventListener {
    fun onAdBreakComplete(event: AdBreakCompleteEvent)
}
