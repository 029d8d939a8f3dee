/*
 * Defines the string-keyed message types used on the control bridge. Control pairs a command type
 * with one optional string argument. Player pairs a state or event type with up to two optional
 * string arguments. Each enum constant carries its wire string in value, and only Control.Type
 * offers a lookup from that string back to a constant.
 */
package com.ixrilio.android.player.control

object BridgeEvents {

    data class Control(val type: Type, val arg: String?) {

        enum class Type(val value: String) {
            READY("ready"),
            RELOAD("reload"),
            PLAY("play"),
            PAUSE("pause"),
            /**
             * The wire string differs from the constant name, so matching must use value, not
             * name.
             */
            SEEK("currentTime"),
            PLAYBACK_RATE("playbackRate"),
            FULLSCREEN("fullscreen"),
            MUTE("mute"),
            VOLUME("volume"),
            SET_QUALITY("setQuality"),
            SET_AUDIO("setAudio"),
            SET_SUBTITLE("setSubtitle");

            companion object {
                /**
                 * Scans all entries in order and returns null for unknown or differently cased
                 * strings, e.g. "Play" gives null while "play" gives PLAY.
                 */
                fun fromValue(value: String): Type? {
                    return Type.entries.firstOrNull { it.value == value }
                }
            }
        }
    }

    /**
     * Both arguments default to null, so events without a payload need only a type.
     */
    data class Player(val type: Type, val arg1: String? = null, val arg2: String? = null) {

        enum class Type(val value: String) {
            IDLE("idle"),
            LOADING("loading"),
            PREPARED("prepared"),
            BUFFERING("buffering"),
            PLAYING("playing"),
            PAUSED("paused"),
            COMPLETED("completed"),
            ERROR("error"),
            DURATION("duration"),
            PROGRESS("progress"),
            FULLSCREEN("fullscreen"),
            MUTED("muted"),
            VOLUME("volume"),
            PLAYBACK_RATE("playbackRate"),
            QUALITIES("qualities"),
            SET_QUALITY("setQuality"),
            AUDIO_TRACKS("audioTracks"),
            SET_AUDIO("setAudio"),
            SUBTITLE_TRACKS("subtitleTracks"),
            SET_SUBTITLE("setSubtitle"),
            CAST_STATE("castStateChanged"),
            OVP_METADATA("ovpMetadata")
        }
    }
}
