package com.ixrilio.android.player.http

import com.ixrilio.android.player.http.json.JsonMapper
import com.ixrilio.android.player.network.model.Config
import com.ixrilio.android.player.network.model.TokenValidationRequest
import com.google.gson.JsonObject
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.Call
import java.io.IOException

/**
 * The video platform API. Requests run off the main thread and deliver on it. The base URL is the
 * system property "ixrilio.api.url".
 */
object AccessTokenApi {

  private const val DEFAULT_BASE_URL = "https://api.ixrilio.com"

  private val baseUrl: String
    get() = System.getProperty("ixrilio.api.url", DEFAULT_BASE_URL)

  /**
   * Runs the call and returns the response body; an unsuccessful status is an error.
   */
  private fun execute(call: Call): String {
    call.execute().use { response ->
      if (!response.isSuccessful) {
        throw IOException("HTTP ${response.code()} for ${response.request().url()}")
      }
      return response.body()?.string() ?: ""
    }
  }

  fun fetchConfig(mediaId: String, playerId: String): Observable<Config> {
    return Observable.fromCallable {
      JsonMapper.fromJson(execute(ApiRequests.get("$baseUrl/v1/media/$mediaId", mapOf("player_id" to playerId))), Config::class.java)
    }
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
  }

  /**
   * Emits the "valid" field of the server's answer for the token's key id.
   */
  fun requestValidation(kid: String): Observable<Boolean> {
    return Observable.fromCallable {
      JsonMapper.fromJson(execute(ApiRequests.postJson("$baseUrl/v1/token/validate", TokenValidationRequest(kid))), JsonObject::class.java)
          .get("valid")?.asBoolean == true
    }
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
  }
}
