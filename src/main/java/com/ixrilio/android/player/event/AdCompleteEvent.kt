package com.ixrilio.android.player.event

class AdCompleteEvent
