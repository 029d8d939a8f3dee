/*
 * Gson model of a player configuration that exposes the media address and DRM settings from its
 * Source and normalizes the poster address; the ad, metadata and subtitle sections pass through
 * unchanged.
 */
package com.ixrilio.android.player.network.model

import com.ixrilio.android.player.media.drm.DrmConfig
import com.google.gson.annotations.SerializedName

data class Config(
    val ima: Ima?,
    val metadata: Metadata?,
    @SerializedName("subtitles") val subtitleTracks: Subtitles?,
    private val src: Source,
    @SerializedName("poster") private val posterRaw: String?
) {
    val mediaUrl: String?
        get() = src.mediaUrl

    val drmConfig: DrmConfig?
        get() = src.drmConfig

    /**
     * Null when no poster was sent; a scheme-relative address gains https: the same way Ad.adTag
     * does.
     */
    val posterImage: String?
        get() = posterRaw?.let {
            if (it.startsWith("http")) {
                it
            } else {
                "https:$it"
            }
        }

}
