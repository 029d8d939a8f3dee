package com.ixrilio.android.player.event.listener

import com.ixrilio.android.player.event.VideoTrackSelectEvent

interface OnVideoTrackSelectListener : EventListener {
    fun onVideoTrackSelect(event: VideoTrackSelectEvent)
}
