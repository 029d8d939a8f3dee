package com.ixrilio.android.player.event.listener

import com.ixrilio.android.player.event.AudioTrackSelectEvent

interface OnAudioTrackSelectListener : EventListener {
    fun onAudioTrackSelect(event: AudioTrackSelectEvent)
}
