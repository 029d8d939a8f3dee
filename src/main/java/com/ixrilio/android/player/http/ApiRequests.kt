/*
 * Builds OkHttp calls for JSON APIs: get and postJson both start from buildRequest, which sets the
 * URL (with any query string) and a JSON Content-Type header, then hand the request to a freshly
 * built client. The returned Call is not yet executed.
 */
package com.ixrilio.android.player.http

import com.ixrilio.android.player.http.json.JsonMapper
import okhttp3.Call
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import java.net.URLEncoder

object ApiRequests {

  private fun getHttpClient(): OkHttpClient {
    return OkHttpClient.Builder()
        .build()
  }

  private fun buildRequest(url: String, queryParams: Map<String, String>? = null): Request.Builder {
    return Request.Builder()
      .url(appendQuery(url, queryParams))
      .addHeader("Content-Type", "application/json")
  }

  private fun appendQuery(url: String, queryParams: Map<String, String>?): String {
    var finalUrl = url
    // The first key gets '?' and later keys '&', so {a=1, b=x y} on /v gives /v?a=1&b=x+y; only
    // the values are URL-encoded.
    queryParams?.keys?.forEachIndexed { i, key ->
      val char = if (i == 0) "?" else "&"
      finalUrl += "$char$key=${URLEncoder.encode(queryParams[key], "UTF-8")}"
    }
    return finalUrl
  }

  fun postJson(url: String, body: Any): Call {
    val request = buildRequest(url)
        .post(RequestBody.create(MediaType.parse("application/json"), JsonMapper.toJson(body)))
        .build()
    return getHttpClient().newCall(request)
  }

  fun get(url: String, queryParams: Map<String, String>? = null): Call {
    val request = buildRequest(url, queryParams)
        .get().build()
    return getHttpClient().newCall(request)
  }


}
