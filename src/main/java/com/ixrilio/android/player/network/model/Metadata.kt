/*
 * Gson model of descriptive fields for the media, where each snake_case JSON key maps to a
 * camelCase property and every field is nullable.
 */
package com.ixrilio.android.player.network.model

import com.google.gson.annotations.SerializedName

data class Metadata(
    val title: String?,
    val subtitle: String?,
    @SerializedName("media_id") val mediaId: String?,
    @SerializedName("sitegroup_id") val sitegroupId: String?,
    @SerializedName("site_id") val siteId: String?,
    @SerializedName("player_id") val playerId: String?,
    @SerializedName("category_id") val categoryId: String?,
    @SerializedName("category_name") val categoryName: String?
)
