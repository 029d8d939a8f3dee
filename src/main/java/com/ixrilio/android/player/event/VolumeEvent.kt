package com.ixrilio.android.player.event

data class VolumeEvent(val volume: Float)
