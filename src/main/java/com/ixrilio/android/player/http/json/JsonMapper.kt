package com.ixrilio.android.player.http.json

import com.ixrilio.android.player.network.model.Source
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.google.gson.reflect.TypeToken

object JsonMapper {

  /**
   * A config's "src" is a string, an array of strings, an object or an array of objects; each
   * shape fills its own field of Source.
   */
  private val sourceDeserializer = JsonDeserializer { json, _, context ->
    when {
      json.isJsonPrimitive -> Source(srcString = json.asString)
      json.isJsonObject -> Source(srcObject = context.deserialize(json, Source.SrcObject::class.java))
      json.isJsonArray && json.asJsonArray.all { it.isJsonPrimitive } ->
        Source(srcStringArray = context.deserialize(json, object : TypeToken<ArrayList<String>>() {}.type))
      json.isJsonArray ->
        Source(srcObjectArray = context.deserialize(json, object : TypeToken<ArrayList<Source.SrcObject>>() {}.type))
      else -> Source()
    }
  }

  private val gson: Gson = GsonBuilder()
      .registerTypeAdapter(Source::class.java, sourceDeserializer)
      .create()

  fun toJson(value: Any): String = gson.toJson(value)

  fun <T> fromJson(json: String, type: Class<T>): T = gson.fromJson(json, type)
}
