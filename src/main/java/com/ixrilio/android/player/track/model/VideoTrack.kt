/*
 * Video option keyed by an integer level, with nullable width and height.
 */
package com.ixrilio.android.player.track.model

data class VideoTrack(
    val level: Int,
    val text: String,
    val width: Int?,
    val height: Int?,

    override val rendererIndex: Int,
    override val trackGroupIndex: Int,
    override val formatIndex: Int,
) : BaseTrack() {

    companion object {
        /**
         * Sentinel level -1, named for automatic quality selection.
         */
        const val LEVEL_AUTO = -1
    }
}
