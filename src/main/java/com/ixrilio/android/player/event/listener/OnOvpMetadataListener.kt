package com.ixrilio.android.player.event.listener

import com.ixrilio.android.player.event.OvpMetadataEvent

interface OnOvpMetadataListener : EventListener {
    fun onOvpMetadata(event: OvpMetadataEvent)
}
