package com.ixrilio.android.player.media

/**
 * This data class is used to carry custom metadata.
 */
data class MediaMetadata(val title: String?, val subtitle: String?, val posterImage: String?)
