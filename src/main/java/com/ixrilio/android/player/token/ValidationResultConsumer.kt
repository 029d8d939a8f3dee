/*
 * Passes the server's boolean verdict to the listener; a valid verdict also clears the stored
 * first-failure time, so the grace period restarts after the next failure.
 */
package com.ixrilio.android.player.token

import android.content.Context
import com.ixrilio.android.player.exception.InvalidAccessTokenException
import com.ixrilio.android.player.prefs.SharedPrefs
import io.reactivex.functions.Consumer

/**
 * Invoked after successful request to validation API.
 */
internal class ValidationResultConsumer(private val listener: AccessTokenValidator.ValidationListener, private val context: Context) : Consumer<Boolean> {

  @Throws(Exception::class)
  override fun accept(isValid: Boolean) {
    if (isValid) {
      listener.onValid()
      // This runs after onValid, so if onValid throws, the stored failure time is kept.
      SharedPrefs.remove(context, "last.failed.validation")
    } else {
      listener.onInvalid(InvalidAccessTokenException("The access token is invalid."))
    }
  }
}
