package com.ixrilio.android.player.event

data class ErrorEvent(val exception: Exception, val message: String)
