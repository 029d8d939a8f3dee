package com.ixrilio.android.player.event

import com.google.ads.interactivemedia.v3.api.AdError

data class AdErrorEvent(val error: AdError, val message: String)
