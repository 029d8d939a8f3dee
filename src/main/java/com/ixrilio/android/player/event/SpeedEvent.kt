package com.ixrilio.android.player.event

data class SpeedEvent(val speed: Float)
