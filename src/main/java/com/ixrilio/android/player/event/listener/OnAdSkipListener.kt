package com.ixrilio.android.player.event.listener

import com.ixrilio.android.player.event.AdSkipEvent

interface OnAdSkipListener : EventListener {
    fun onAdSkip(event: AdSkipEvent)
}
