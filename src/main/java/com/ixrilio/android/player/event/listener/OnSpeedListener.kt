package com.ixrilio.android.player.event.listener

import com.ixrilio.android.player.event.SpeedEvent

interface OnSpeedListener : EventListener {
    fun onSpeed(event: SpeedEvent)
}
