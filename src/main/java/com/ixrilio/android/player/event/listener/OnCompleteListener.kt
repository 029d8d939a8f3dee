package com.ixrilio.android.player.event.listener

import com.ixrilio.android.player.event.CompleteEvent

interface OnCompleteListener : EventListener {
    fun onComplete(event: CompleteEvent)
}
