package com.ixrilio.android.player.event.listener

import com.ixrilio.android.player.event.ChromecastSessionUnavailableEvent

interface OnChromecastSessionUnavailableListener : EventListener {
    fun onChromecastSessionUnavailable(event: ChromecastSessionUnavailableEvent)
}
