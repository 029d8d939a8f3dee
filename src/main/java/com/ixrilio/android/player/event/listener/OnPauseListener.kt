package com.ixrilio.android.player.event.listener

import com.ixrilio.android.player.event.PauseEvent

interface OnPauseListener : EventListener {
    fun onPause(event: PauseEvent)
}
