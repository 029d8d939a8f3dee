package com.ixrilio.android.player.event

import com.ixrilio.android.player.track.model.VideoTrack

data class VideoTracksEvent(val tracks: ArrayList<VideoTrack>)
