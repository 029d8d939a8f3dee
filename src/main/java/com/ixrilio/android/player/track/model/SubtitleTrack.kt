/*
 * Subtitle option with a string id, located by BaseTrack's three indices.
 */
package com.ixrilio.android.player.track.model

data class SubtitleTrack(
    val id: String,
    val label: String,
    val lang: String,

    override val rendererIndex: Int,
    override val trackGroupIndex: Int,
    override val formatIndex: Int,
) : BaseTrack() {

    companion object {
        /**
         * Fixed label text for the captions-off entry.
         */
        const val SUBTITLES_OFF = "Captions off"
    }
}
