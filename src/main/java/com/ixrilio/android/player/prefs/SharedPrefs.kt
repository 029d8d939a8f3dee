/*
 * Reads and writes long values in one private preferences file, fetched by prefs(context) on each
 * call, so any Context of the app reaches the same data.
 */
package com.ixrilio.android.player.prefs

import android.content.Context
import android.content.SharedPreferences

/**
 * The player's own preferences file.
 */
object SharedPrefs {
    private const val PREFS_NAME = "com.ixrilio.android.player"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Returns -1 when the key is absent.
     */
    fun getLong(context: Context, key: String): Long = prefs(context).getLong(key, -1)

    fun putLong(context: Context, key: String, value: Long) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // getLong right after already sees the new value.
        prefs(context).edit().putLong(key, value).apply()
    }

    fun remove(context: Context, key: String) {
        prefs(context).edit().remove(key).apply()
    }
}
