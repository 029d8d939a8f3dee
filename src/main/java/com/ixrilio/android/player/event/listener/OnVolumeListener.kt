package com.ixrilio.android.player.event.listener

import com.ixrilio.android.player.event.VolumeEvent

interface OnVolumeListener : EventListener {
    fun onVolume(event: VolumeEvent)
}
