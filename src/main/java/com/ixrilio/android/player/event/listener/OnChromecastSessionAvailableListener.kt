package com.ixrilio.android.player.event.listener

import com.ixrilio.android.player.event.ChromecastSessionAvailableEvent

interface OnChromecastSessionAvailableListener : EventListener {
    fun onChromecastSessionAvailable(event: ChromecastSessionAvailableEvent)
}
