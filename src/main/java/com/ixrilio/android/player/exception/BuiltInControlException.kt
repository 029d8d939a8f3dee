package com.ixrilio.android.player.exception

/**
 * The built-in controls failed to load.
 */
class BuiltInControlException(message: String) : Exception(message)
