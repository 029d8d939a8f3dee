/*
 * Holds player control settings in a string-keyed map, filled directly or through the Builder.
 * Control bar features are stored as an Int bitmask under KEY_UI, and the Builder sets or clears
 * single bits in it through one shared helper. setCustom can put any other key into the same map.
 */
package com.ixrilio.android.player.control

class PlayerControlConfig(
    private var config: HashMap<String, Any> = HashMap()
) {
    companion object {
        const val KEY_UI = "ui"
        const val KEY_PLUGINS = "plugins"
        const val KEY_CONTROLS_URL = "controls_url"

        // ui bitmask. Use those values to control the features of the control bar
        const val UI_FLAG_DEFAULT = 6
        /**
         * UI_FLAG_DEFAULT is 6, which is NO_VOLUME_CONTROL or NO_MUTE, so the first toggle starts
         * with volume and mute hidden.
         */
        const val UI_FLAG_NO_FULLSCREEN = 1
        const val UI_FLAG_NO_VOLUME_CONTROL = 2
        const val UI_FLAG_NO_MUTE = 4
        const val UI_FLAG_USE_DRAG_HANDLE = 16
        const val UI_FLAG_USE_PLAY_2 = 32
        const val UI_FLAG_USE_PLAY_3 = 64
        /**
         * 120 is 8+16+32+64, so it overlaps the drag-handle, play-2 and play-3 bits: setting it
         * sets them too, and clearing it clears them.
         */
        const val UI_FLAG_USE_THIN_CONTROL_BAR = 120
        const val UI_FLAG_NO_CONTROLS = 1024
    }

    fun contains(key: String): Boolean {
        return config.containsKey(key)
    }

    operator fun get(key: String): Any? {
        return config[key]
    }

    /**
     * Returns the backing map itself, so writes through it change this config.
     */
    fun getAll(): Map<String, Any>? {
        return config
    }

    fun set(key: String, value: Any) {
        config[key] = value
    }

    class Builder {
        private var config = HashMap<String, Any>()

        /**
         * With no ui value yet, it starts from 6; e.g. setFullscreenControl(false) gives 6 or 1 =
         * 7, then setMuteControl(true) gives 7 and not 4 = 3. The cast throws if KEY_UI holds a
         * non-Int.
         */
        private fun toggleFlag(flag: Int, on: Boolean) {
            config[KEY_UI] = (config[KEY_UI] ?: UI_FLAG_DEFAULT).let { uiFlag ->
                val flags = uiFlag as Int
                when (on) {
                    true -> flags or flag
                    false -> flags and flag.inv()
                }
            }
        }

        fun build(): PlayerControlConfig {
            // Passes the builder's own map, so calls on this builder after build() also change the
            // returned config.
            return PlayerControlConfig(config)
        }

        /**
         * Enables the given list of plugins.
         */
        fun enablePlugins(plugins: Array<String>) = apply { config[KEY_PLUGINS] = plugins }

        /**
         * Sets the url pointing to the player controls to be loaded.
         */
        fun setControlUrl(url: String): Builder = apply {
            config[KEY_CONTROLS_URL] = url
        }

        /**
         * Displays or hides controls.
         */
        fun setControlsVisible(visible: Boolean) = apply { toggleFlag(UI_FLAG_NO_CONTROLS, !visible) }

        fun setCustom(key: String, value: Any): Builder = apply {
            this.config[key] = value
        }

        /**
         * Specifies if the fullscreen toggle is visible
         */
        fun setFullscreenControl(visible: Boolean) =
            apply { toggleFlag(UI_FLAG_NO_FULLSCREEN, !visible) }

        /**
         * Specifies if the mute toggle is visible
         */
        fun setMuteControl(visible: Boolean) = apply { toggleFlag(UI_FLAG_NO_MUTE, !visible) }

        /**
         * These set their bit when true, unlike the visibility setters, which set a NO_ bit when
         * hidden.
         */
        fun setUseDragHandle(use: Boolean) = apply { toggleFlag(UI_FLAG_USE_DRAG_HANDLE, use) }
        fun setUsePlay2(use: Boolean) = apply { toggleFlag(UI_FLAG_USE_PLAY_2, use) }
        fun setUsePlay3(use: Boolean) = apply { toggleFlag(UI_FLAG_USE_PLAY_3, use) }
        fun setUseThinControlBar(use: Boolean) =
            apply { toggleFlag(UI_FLAG_USE_THIN_CONTROL_BAR, use) }

        /**
         * Specifies if the volume control is visible
         */
        fun setVolumeControl(visible: Boolean) =
            apply { toggleFlag(UI_FLAG_NO_VOLUME_CONTROL, !visible) }
    }
}
