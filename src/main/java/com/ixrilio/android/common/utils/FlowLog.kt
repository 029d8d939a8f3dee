package com.ixrilio.android.common.utils

import android.util.Log

/**
 * Debug log of the player's flow.
 */
object FlowLog {
    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }
}
