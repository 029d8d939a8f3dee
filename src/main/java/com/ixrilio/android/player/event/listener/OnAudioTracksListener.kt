package com.ixrilio.android.player.event.listener

import com.ixrilio.android.player.event.AudioTracksEvent

interface OnAudioTracksListener : EventListener {
    fun onAudioTracks(event: AudioTracksEvent)
}
