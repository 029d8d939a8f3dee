package com.ixrilio.android.player.media.ima

/**
 * Settings for the IMA ads SDK; a null language leaves the SDK's default.
 */
data class ImaSettings(val language: String? = null)
