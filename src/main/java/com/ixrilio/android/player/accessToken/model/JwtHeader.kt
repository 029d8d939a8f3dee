/*
 * Carries the kid, typ and alg fields of a JWT header as plain strings.
 */
package com.ixrilio.android.player.accessToken.model

internal data class JwtHeader(
    val kid: String,
    val typ: String,
    val alg: String,
)
