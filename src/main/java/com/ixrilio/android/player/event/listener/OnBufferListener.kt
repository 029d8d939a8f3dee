package com.ixrilio.android.player.event.listener

import com.ixrilio.android.player.event.BufferEvent

interface OnBufferListener : EventListener {
    fun onBuffer(event: BufferEvent)
}
