/*
 * Returns the Rollbar instance that already exists, or initialises one for the "production"
 * environment on first use.
 */
package com.ixrilio.android.player.rollbar

import android.content.Context
import com.rollbar.android.Rollbar

object RollbarProvider {
    fun getRollbar(context: Context) : Rollbar {
        return if (Rollbar.isInit()) {
            Rollbar.instance()
        } else {
            Rollbar.init(context, "YOUR_ROLLBAR_ACCESS_TOKEN", "production")
        }
    }
}
