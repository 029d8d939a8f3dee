package com.ixrilio.android.player.event.listener

import com.ixrilio.android.player.event.SubtitleTrackSelectEvent

interface OnSubtitleTrackSelectListener : EventListener {
    fun onSubtitleTrackSelect(event: SubtitleTrackSelectEvent)
}
