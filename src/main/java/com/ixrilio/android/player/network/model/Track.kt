/*
 * One entry of Subtitles.tracks, with every field a non-null string.
 */
package com.ixrilio.android.player.network.model

data class Track(
    val lang: String,
    val src: String,
    val label: String,
    val kind: String,
    val crossorigin: String,
)
