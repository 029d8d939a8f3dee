/*
 * Handles a failed validation request with a grace period: the time of the first failure is
 * stored, and the listener gets onValid until a later failure finds that time old enough.
 */
package com.ixrilio.android.player.token

import android.content.Context
import com.ixrilio.android.player.exception.InvalidAccessTokenException
import com.ixrilio.android.player.prefs.SharedPrefs
import io.reactivex.functions.Consumer

internal class ValidationErrorConsumer(private val context: Context, val listener: AccessTokenValidator.ValidationListener) : Consumer<Throwable> {

  @Throws(Exception::class)
  override fun accept(throwable: Throwable) {
    val sp = SharedPrefs.getLong(context, "last.failed.validation")
    val currentMillis = System.currentTimeMillis()
    // Validation fails only once the server has been unreachable for 72 hours
    if (sp != -1.toLong() && currentMillis - 259200000 >= sp) {
      listener.onInvalid(InvalidAccessTokenException("Failed to connect to server for validating the access token."))
    } else {
      listener.onValid()
    }
    // Only the first failure is stored, so the window counts from it; for example, a first failure
    // at T saves T, and a failure at T+80h reports invalid.
    if (sp == -1.toLong()) {
      SharedPrefs.putLong(context, "last.failed.validation", currentMillis)
    }
  }
}
