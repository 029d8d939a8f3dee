package com.ixrilio.android.player.event.listener

import com.ixrilio.android.player.event.MuteEvent

interface OnMuteListener : EventListener {
    fun onMute(event: MuteEvent)
}
