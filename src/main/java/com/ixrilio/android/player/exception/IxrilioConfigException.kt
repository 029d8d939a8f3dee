package com.ixrilio.android.player.exception

/**
 * The media config could not be fetched or lacks what playback needs.
 */
class IxrilioConfigException(message: String) : Exception(message)
