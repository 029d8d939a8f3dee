/*
 * Request body for token validation; each instance built without an explicit rnd gets a new
 * 11-character alphanumeric string.
 */
package com.ixrilio.android.player.network.model

import com.google.gson.annotations.SerializedName

data class TokenValidationRequest(
    @SerializedName("token_id") val tokenId: String,
    @SerializedName("rnd") val random: String = randomString(),
    val factor: Int = 1,
) {

    private companion object {
        // The random string is built from a-z, A-Z and 0-9 only.
        const val ALPHA_NUMERIC_STRING = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
        const val RANDOM_LENGTH = 11

        fun randomString(): String {
            val builder = StringBuilder()
            var count = RANDOM_LENGTH
            // The post-decrement tests before subtracting, so the loop runs exactly RANDOM_LENGTH
            // times.
            while (count-- != 0) {
                // Math.random() stays below 1, so the index always falls within 0..61.
                val character = (Math.random() * ALPHA_NUMERIC_STRING.length).toInt()
                builder.append(ALPHA_NUMERIC_STRING[character])
            }
            return builder.toString()
        }
    }
}
