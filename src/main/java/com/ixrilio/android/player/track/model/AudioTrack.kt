/*
 * Audio track option pairing display data with BaseTrack's three location indices.
 */
package com.ixrilio.android.player.track.model

data class AudioTrack(
    val id: Int,
    val name: String,
    val lang: String,

    override val rendererIndex: Int,
    override val trackGroupIndex: Int,
    override val formatIndex: Int,
) : BaseTrack()
