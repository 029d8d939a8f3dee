package com.ixrilio.android.player.event.listener

import com.ixrilio.android.player.event.SubtitleTracksEvent

interface OnSubtitleTracksListener : EventListener {
    fun onSubtitleTracks(event: SubtitleTracksEvent)
}
