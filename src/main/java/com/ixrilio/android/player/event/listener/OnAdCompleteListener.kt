package com.ixrilio.android.player.event.listener

import com.ixrilio.android.player.event.AdCompleteEvent

interface OnAdCompleteListener : EventListener {
    fun onAdComplete(event: AdCompleteEvent)
}
