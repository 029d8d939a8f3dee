package com.ixrilio.android.player.event.listener

import com.ixrilio.android.player.event.AdClickEvent

interface OnAdClickListener : EventListener {
    fun onAdClick(event: AdClickEvent)
}
