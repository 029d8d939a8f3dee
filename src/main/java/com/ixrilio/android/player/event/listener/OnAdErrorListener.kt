package com.ixrilio.android.player.event.listener

import com.ixrilio.android.player.event.AdErrorEvent

interface OnAdErrorListener : EventListener {
    fun onAdError(event: AdErrorEvent)
}
