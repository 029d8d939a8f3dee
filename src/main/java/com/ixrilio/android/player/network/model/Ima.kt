package com.ixrilio.android.player.network.model

import com.ixrilio.android.player.media.ad.AdBreak

/**
 * The config's ad list. Ads sharing a time form one break: pre-roll at Ad.TIME_START, post-roll at
 * Ad.TIME_END, mid-rolls at their time in seconds, in play order.
 */
data class Ima(
    val ads: List<Ad>?
) {
    val adBreaks: ArrayList<AdBreak>
        get() = ads.orEmpty()
            .groupBy { it.time }
            .toSortedMap(compareBy { if (it == Ad.TIME_END) Long.MAX_VALUE else it })
            .mapTo(ArrayList()) { (time, ads) ->
                when (time) {
                    Ad.TIME_START -> AdBreak(AdBreak.Roll.PRE, ads.map { it.adTag })
                    Ad.TIME_END -> AdBreak(AdBreak.Roll.POST, ads.map { it.adTag })
                    else -> AdBreak(AdBreak.Roll.MID, ads.map { it.adTag }, time)
                }
            }
}
