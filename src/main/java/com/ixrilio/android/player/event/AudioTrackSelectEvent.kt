package com.ixrilio.android.player.event

import com.ixrilio.android.player.track.model.AudioTrack

data class AudioTrackSelectEvent(val track: AudioTrack)
