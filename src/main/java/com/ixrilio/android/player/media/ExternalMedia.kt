package com.ixrilio.android.player.media

import com.ixrilio.android.player.media.ad.AdBreak
import com.ixrilio.android.player.media.drm.DrmConfig

/**
 * Media given by URL. Ads come from a single ad tag URL if set, else from the waterfall of ad
 * breaks; a null MIME type leaves the format to be inferred from the URL.
 */
class ExternalMedia(
    private val mediaUrl: String,
    private val adScheduleWaterfall: ArrayList<AdBreak>? = null,
    private val drmConfig: DrmConfig? = null,
    private val metadata: MediaMetadata? = null,
    private val subtitles: List<Subtitle>? = null,
    private val maxVideoBitrate: Int? = null,
    private val adScheduleUrl: String? = null,
    private val mimeType: String? = null
) : Media {
    fun getMediaUrl(): String = mediaUrl
    fun getAdScheduleWaterfall(): ArrayList<AdBreak>? = adScheduleWaterfall
    fun getDrmConfig(): DrmConfig? = drmConfig
    fun getMetadata(): MediaMetadata? = metadata
    fun getSubtitles(): List<Subtitle>? = subtitles
    fun getMaxVideoBitrate(): Int? = maxVideoBitrate
    fun getAdScheduleUrl(): String? = adScheduleUrl
    fun getMimeType(): String? = mimeType
}
