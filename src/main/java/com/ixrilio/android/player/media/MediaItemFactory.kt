package com.ixrilio.android.player.media

import android.net.Uri
import com.ixrilio.android.player.media.drm.DrmConfig
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.util.MimeTypes
import com.google.android.exoplayer2.util.Util

/**
 * Builds ExoPlayer media items with side-loaded subtitles, DRM and ads.
 */
object MediaItemFactory {

    private fun builder(mediaUrl: String, mimeType: String?, subtitles: List<Subtitle>?, drmConfig: DrmConfig?): MediaItem.Builder {
        val builder = MediaItem.Builder()
            .setUri(mediaUrl)
            .setMimeType(mimeType)
        subtitles?.let { list ->
            builder.setSubtitles(list.map { subtitle ->
                // The label is the only name a subtitle carries, so it also stands for its
                // language, which the track lists require.
                MediaItem.Subtitle(
                    Uri.parse(subtitle.subtitleUrl),
                    subtitle.mimeType ?: inferSubtitleMimeType(subtitle.subtitleUrl),
                    subtitle.label,
                    0,
                    0,
                    subtitle.label
                )
            })
        }
        drmConfig?.let { drm ->
            builder.setDrmUuid(
                when (drm.scheme) {
                    DrmConfig.Scheme.WIDEVINE -> C.WIDEVINE_UUID
                    DrmConfig.Scheme.PLAY_READY -> C.PLAYREADY_UUID
                    DrmConfig.Scheme.CLEAR_KEY -> C.CLEARKEY_UUID
                }
            )
                .setDrmLicenseUri(drm.licenseUrl)
                .setDrmMultiSession(drm.multiSession)
            drm.keyRequestProperties?.let { builder.setDrmLicenseRequestHeaders(it) }
        }
        return builder
    }

    private fun inferSubtitleMimeType(url: String): String {
        val path = Uri.parse(url).path?.lowercase() ?: ""
        return when {
            path.endsWith(".srt") -> MimeTypes.APPLICATION_SUBRIP
            path.endsWith(".ttml") || path.endsWith(".dfxp") || path.endsWith(".xml") -> MimeTypes.APPLICATION_TTML
            else -> MimeTypes.TEXT_VTT
        }
    }

    fun newMediaItem(mediaUrl: String, mimeType: String?, subtitles: List<Subtitle>?, drmConfig: DrmConfig?): MediaItem {
        return builder(mediaUrl, mimeType, subtitles, drmConfig).build()
    }

    /**
     * The ads loader requests the ads from the ad tag URL.
     */
    fun newMediaItemForAdTag(mediaUrl: String, mimeType: String?, adTag: String, subtitles: List<Subtitle>?, drmConfig: DrmConfig?): MediaItem {
        return builder(mediaUrl, mimeType, subtitles, drmConfig)
            .setAdTagUri(Uri.parse(adTag))
            .build()
    }

    /**
     * The ads response (e.g. VMAP text) is handed to the ads loader as a data URI in place of an
     * ad tag URL.
     */
    fun newMediaItemForResponse(mediaUrl: String, mimeType: String?, adsResponse: String, subtitles: List<Subtitle>?, drmConfig: DrmConfig?): MediaItem {
        return builder(mediaUrl, mimeType, subtitles, drmConfig)
            .setAdTagUri(Util.getDataUriForString("text/xml", adsResponse))
            .build()
    }
}
