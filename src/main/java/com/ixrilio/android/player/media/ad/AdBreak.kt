package com.ixrilio.android.player.media.ad

/**
 * One ad break: when it plays and the ad tags it plays. The offset, in seconds from the start, is
 * set for mid-rolls only.
 */
data class AdBreak(
    val roll: Roll,
    val adTags: List<String>,
    val offset: Long? = null
) {
    enum class Roll {
        PRE,
        MID,
        POST
    }
}
