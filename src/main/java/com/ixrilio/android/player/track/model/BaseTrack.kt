package com.ixrilio.android.player.track.model

/**
 * Where a track sits in the selector's mapping: renderer, track group and format within the group.
 */
abstract class BaseTrack {
    abstract val rendererIndex: Int
    abstract val trackGroupIndex: Int
    abstract val formatIndex: Int
}
