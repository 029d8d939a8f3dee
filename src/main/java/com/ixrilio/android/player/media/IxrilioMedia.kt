/*
 * Identifies media by media ID and player ID, with an optional bitrate cap.
 */
package com.ixrilio.android.player.media

data class IxrilioMedia(val mediaId: String, val playerId: String, val maxVideoBitrate: Int? = null) : Media
