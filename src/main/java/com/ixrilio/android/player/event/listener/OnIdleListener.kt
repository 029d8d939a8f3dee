package com.ixrilio.android.player.event.listener

import com.ixrilio.android.player.event.IdleEvent

interface OnIdleListener : EventListener {
    fun onIdle(event: IdleEvent)
}
