package com.ixrilio.android.player.event.listener

import com.ixrilio.android.player.event.VideoTracksEvent

interface OnVideoTracksListener : EventListener {
    fun onVideoTracks(event: VideoTracksEvent)
}
