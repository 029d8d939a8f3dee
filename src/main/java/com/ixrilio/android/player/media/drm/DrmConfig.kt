/*
 * Holds the scheme, license server address and optional key request properties that protected
 * playback needs; Source only ever builds one with the Widevine scheme.
 */
package com.ixrilio.android.player.media.drm

/**
 * Contains information for playing protected content.
 */
data class DrmConfig(
    val scheme: Scheme,
    val licenseUrl: String,
    val multiSession: Boolean = false,
    val keyRequestProperties: Map<String, String>? = null
) {

    /**
     * Each scheme carries its lowercase name in value.
     */
    enum class Scheme(val value: String) {
        WIDEVINE("widevine"),
        PLAY_READY("playready"),
        CLEAR_KEY("clearkey")
    }

}
