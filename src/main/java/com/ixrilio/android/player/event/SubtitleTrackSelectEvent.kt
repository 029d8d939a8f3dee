package com.ixrilio.android.player.event

import com.ixrilio.android.player.track.model.SubtitleTrack

data class SubtitleTrackSelectEvent(val track: SubtitleTrack)
