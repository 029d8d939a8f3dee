/*
 * Checks the access token declared in the app manifest by reading it through the companion reader,
 * taking the key id from its header and asking the server about that key id. The server's answer
 * goes to ValidationResultConsumer and request errors go to ValidationErrorConsumer, and both
 * report to the same ValidationListener. The pending subscription is held in one field, so a new
 * validate call or close cancels it.
 */
package com.ixrilio.android.player.token

import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64
import com.ixrilio.android.player.accessToken.model.JwtHeader
import com.ixrilio.android.player.exception.InvalidAccessTokenException
import com.ixrilio.android.player.http.AccessTokenApi
import com.ixrilio.android.player.http.json.JsonMapper
import io.reactivex.disposables.Disposable
import java.io.IOException
import java.nio.charset.StandardCharsets

class AccessTokenValidator {

  private var validation: Disposable? = null

  @Throws(InvalidAccessTokenException::class)
  private fun extractKid(accessToken: String): String {
    // Takes the segment before the first dot, Base64-decodes it as UTF-8 JSON and reads its kid;
    // any failure on the way becomes InvalidAccessTokenException.
    try {
      val header = accessToken.split(".")[0]
      val json = String(Base64.decode(header, Base64.DEFAULT), StandardCharsets.UTF_8)
      return JsonMapper.fromJson(json, JwtHeader::class.java).kid
    } catch (e: Exception) {
      throw InvalidAccessTokenException("Parsing access token has failed. Please make sure you have provided a valid token in your AndroidManifest.")
    }
  }

  fun close() {
    validation?.dispose()
    validation = null
  }

  fun validate(context: Context, listener: ValidationListener) {
    // Disposing the earlier request first stops it from reporting once a new validation starts.
    this.close()
    val kid = try {
      extractKid(AccessTokenReader.readAccessToken(context))
    } catch (e: InvalidAccessTokenException) {
      // A token that can't be read or parsed is reported synchronously, and no request is made.
      return listener.onInvalid(e)
    }
    this.validation = AccessTokenApi.requestValidation(kid).subscribe(ValidationResultConsumer(listener, context), ValidationErrorConsumer(context, listener))
  }

  interface ValidationListener {
    @Throws(IOException::class)
    fun onValid()
    fun onInvalid(e: InvalidAccessTokenException)
  }

  /**
   * Used to read the access token defined in the AndroidManifest.
   */
  companion object AccessTokenReader {
    /**
     * Retrieve the access token from the manifest, or an empty string if the value isn't set.
     * @throws InvalidAccessTokenException If the package info or the meta-data can't be read
     * @return AccessToken
     */
    @Throws(InvalidAccessTokenException::class)
    fun readAccessToken(context: Context): String {
      try {
        // metaData is null when the manifest declares no meta-data at all; the resulting
        // NullPointerException is mapped below.
        val metaData = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
        return metaData.getString("com.ixrilio.accessToken") ?: ""
      } catch (e: PackageManager.NameNotFoundException) {
        throw InvalidAccessTokenException("Missing access token. Please make sure you have added a <meta-data> to your AndroidManifest with the name \"com.ixrilio.accessToken\".")
      } catch (e: NullPointerException) {
        throw InvalidAccessTokenException("No value provided for <meta-data> \"com.ixrilio.accessToken\"..")
      }
    }
  }
}
