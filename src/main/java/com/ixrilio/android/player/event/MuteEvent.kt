package com.ixrilio.android.player.event

data class MuteEvent(val isMuted: Boolean)
