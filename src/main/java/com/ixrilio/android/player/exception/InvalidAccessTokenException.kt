package com.ixrilio.android.player.exception

/**
 * The access token is missing, unreadable or refused.
 */
class InvalidAccessTokenException(message: String) : Exception(message)
