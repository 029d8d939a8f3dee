package com.ixrilio.android.player.event.listener

import com.ixrilio.android.player.event.PlayEvent

interface OnPlayListener : EventListener {
    fun onPlay(event: PlayEvent)
}
