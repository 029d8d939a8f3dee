package com.ixrilio.android.player.event.listener

import com.ixrilio.android.player.event.ErrorEvent

interface OnErrorListener : EventListener {
    fun onError(event: ErrorEvent)
}
