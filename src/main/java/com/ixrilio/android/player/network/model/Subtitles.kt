/*
 * Wraps a list of network Track entries as one subtitles payload.
 */
package com.ixrilio.android.player.network.model

data class Subtitles(
    val tracks: List<Track>,
)
