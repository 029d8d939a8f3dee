/*
 * Describes one ad that Gson parses, with its tag address, a time and a timeout in milliseconds.
 */
package com.ixrilio.android.player.network.model

import com.google.gson.annotations.SerializedName

data class Ad(
    val timeoutInMs: Int,
    val time: Long,
    @SerializedName("adTag") private val adTagRaw: String
) {

    val adTag: String
        get() = if (adTagRaw.startsWith("http")) {
            adTagRaw
        } else {
            "https:$adTagRaw"
        }
    companion object {
        internal const val TIME_START: Long = 0
        internal const val TIME_END: Long = -1
    }
}
