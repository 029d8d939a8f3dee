package com.ixrilio.android.player.event

import com.ixrilio.android.player.track.model.VideoTrack

data class VideoTrackSelectEvent(val track: VideoTrack)
