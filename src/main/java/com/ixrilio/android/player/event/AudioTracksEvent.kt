package com.ixrilio.android.player.event

import com.ixrilio.android.player.track.model.AudioTrack

data class AudioTracksEvent(val tracks: ArrayList<AudioTrack>)
