/*
 * Picks one media address and an optional Widevine DRM setup from a source that Gson may fill in
 * four shapes: a string, a string list, an object or an object list. Only a DRM map with a key
 * containing widevine counts as supported, and entries with other DRM are passed over. Among the
 * candidates, an address that ExoPlayer infers as HLS wins, otherwise the first one. For an object
 * list, mediaUrl and drmConfig both go through getPreferredSrcObject, so the address and the DRM
 * setup come from the same entry.
 */
package com.ixrilio.android.player.network.model

import com.ixrilio.android.player.media.drm.DrmConfig
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.util.Util
import com.google.gson.annotations.SerializedName

data class Source(
    var srcString: String? = null,
    var srcStringArray: ArrayList<String>? = null,
    var srcObject: SrcObject? = null,
    var srcObjectArray: ArrayList<SrcObject>? = null
) {
    val mediaUrl: String?
        get() = when {
            srcString != null -> srcString
            srcStringArray != null -> srcStringArray?.let { array ->
                for (srcString in array) {
                    // Prefers HLS; for example, a list of an .mp4 and an .m3u8 address yields the
                    // .m3u8 one.
                    if (isPreferredMediaType(srcString)) {
                        return@let srcString
                    }
                }

                // With no HLS entry the first address is used, or null when the list is empty.
                return@let array.firstOrNull()
            }
            // A single object is used only when it has no DRM or supported DRM; otherwise
            // evaluation falls through to the object list.
            srcObject?.let { obj -> obj.drm?.let { isDrmTypeSupported(it) } ?: true } ?: false -> srcObject?.src
            srcObjectArray != null -> srcObjectArray?.let { getPreferredSrcObject(it)?.src }
            else -> null
        }

    val drmConfig: DrmConfig?
        get() = when {
            // A single object takes precedence even when its DRM is unsupported, which yields null
            // here without consulting the list.
            srcObject != null -> getPreferredDrmConfig(srcObject!!)
            srcObjectArray != null -> srcObjectArray?.let { array ->
                getPreferredSrcObject(array)?.let { getPreferredDrmConfig(it) }
            }
            else -> null
        }

    private fun getWidevineDrm(
        drm: HashMap<String, SrcObject.DrmInfo>
    ): SrcObject.DrmInfo? {
        for (entry in drm.entries) {
            // Matching is by substring, and when several keys match, the HashMap iteration order
            // decides which one is returned.
            if (entry.key.contains("widevine")) {
                return entry.value
            }
        }
        return null
    }

    private fun isDrmTypeSupported(
        drm: HashMap<String, SrcObject.DrmInfo>
    ): Boolean = getWidevineDrm(drm) != null

    private fun isPreferredMediaType(mediaUrl: String?): Boolean {
        val preferredMediaTypes = C.TYPE_HLS
        // The type is inferred from the address itself, so a path ending in .m3u8 gives TYPE_HLS;
        // null is treated as an empty string.
        val currentMediaType = Util.inferContentType(mediaUrl.orEmpty())
        return currentMediaType == preferredMediaTypes
    }

    /**
     * Returns null when there is no DRM or no Widevine entry; the Widevine entry must have
     * license_server set for the non-null assertion below.
     */
    private fun getPreferredDrmConfig(srcObj: SrcObject): DrmConfig? {
        return srcObj.drm?.let { drm ->
            if (isDrmTypeSupported(drm)) {
                getWidevineDrm(drm)?.let {
                    DrmConfig(
                        scheme = DrmConfig.Scheme.WIDEVINE,
                        licenseUrl = it.licenseServer!!
                    )
                }
            } else {
                null
            }
        }
    }

    private fun getPreferredSrcObject(srcObjectArray: ArrayList<SrcObject>): SrcObject? {
        // Keeps objects without DRM and objects whose DRM includes Widevine.
        return srcObjectArray.filter {
            it.drm?.let { drm ->
                isDrmTypeSupported(drm)
            } ?: true
        }.let { filteredSrcObjectArray: List<SrcObject> ->
            for (srcObject in filteredSrcObjectArray) {
                if (isPreferredMediaType(srcObject.src)) {
                    return@let srcObject
                }
            }

            // When no kept object is HLS, the first kept one is returned, or null if the filter
            // removed everything.
            return@let filteredSrcObjectArray.firstOrNull()
        }
    }

    /**
     * Gson fills these fields through private setters; equals and hashCode compare src, type and
     * drm together.
     */
    class SrcObject {
        var src: String? = null
            private set

        private var type: String? = null

        var drm: HashMap<String, DrmInfo>? = null
            private set

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is SrcObject) return false

            if (src != other.src) return false
            if (type != other.type) return false
            if (drm != other.drm) return false

            return true
        }

        override fun hashCode(): Int {
            var result = src?.hashCode() ?: 0
            result = 31 * result + (type?.hashCode() ?: 0)
            result = 31 * result + (drm?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "Src(src=$src, type=$type, drm=$drm)"
        }

        /**
         * License server of one DRM system, read from license_server; equality depends on that
         * field alone.
         */
        class DrmInfo {
            @SerializedName("license_server") var licenseServer: String? = null
                private set

            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is DrmInfo) return false

                if (licenseServer != other.licenseServer) return false

                return true
            }

            override fun hashCode(): Int {
                return licenseServer?.hashCode() ?: 0
            }

            override fun toString(): String {
                return "Drm(licenseServer=$licenseServer)"
            }
        }
    }
}
