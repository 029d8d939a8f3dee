/*
 * A subtitle track, given by label and URL, with an optional MIME type.
 */
package com.ixrilio.android.player.media

data class Subtitle(val label: String, val subtitleUrl: String, val mimeType: String? = null)
