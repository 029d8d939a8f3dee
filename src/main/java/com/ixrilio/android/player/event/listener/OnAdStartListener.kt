package com.ixrilio.android.player.event.listener

import com.ixrilio.android.player.event.AdStartEvent

interface OnAdStartListener : EventListener {
    fun onAdStart(event: AdStartEvent)
}
