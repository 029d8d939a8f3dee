/*
 * Hosts a transparent web page that draws the player's controls and links it both ways with native
 * playback. loadControl builds the page URL from a template, filling in the token, the config as
 * query parameters and the volume. The page reports user actions through the bridge, and
 * onControlEvent turns them into listener calls on the UI thread. Player events go the other way
 * as onPlayerEvent calls into page script. Until the page sends READY they wait in the queue, and
 * READY flushes them in order. isLoading and isLoaded are set by page start, READY and main-frame
 * load errors.
 */
package com.ixrilio.android.player.control

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.ixrilio.android.common.utils.FlowLog
import com.ixrilio.android.player.exception.BuiltInControlException
import com.ixrilio.android.player.http.json.JsonMapper
import com.ixrilio.android.player.rollbar.RollbarProvider
import java.net.URLEncoder

class PlayerControlView(
    context: Context,
    private val errorListener: ErrorListener
) :
    WebView(context), JsControlBridge.ControlEventListener {

    private companion object {
        @Deprecated("")
        const val CONTROL_VERSION = "1.3"

        @Deprecated("")
        const val CONTROL_BASE_URL: String =
            "https://controls.example/releases/webview-controls/${CONTROL_VERSION}/index.html"

        /**
         * The default template. The three placeholders are replaced in replaceMacros, and the
         * config placeholder stands alone between ampersands so the encoded key=value pairs slot
         * in as their own parameters.
         */
        @Deprecated("")
        val CONTROL_URL: String get() =
            "$CONTROL_BASE_URL?token=${PLACEHOLDER_TOKEN}&${PLACEHOLDER_CONFIG}&volume=${PLACEHOLDER_VOLUME}"

        /**
         * The bridge object is exposed to page script under this name as a global.
         */
        @Deprecated("")
        const val CONTROL_JS_API: String = "Controls_JS_API"

        @Deprecated("")
        const val PLACEHOLDER_TOKEN = "[TOKEN]"

        @Deprecated("")
        const val PLACEHOLDER_CONFIG = "[CONFIG]"

        @Deprecated("")
        const val PLACEHOLDER_VOLUME = "[VOLUME]"
    }

    interface PlayerControlListener {
        fun onPlay()
        fun onPause()
        fun onSeek(posSec: Double)
        fun onReload()
        fun onPlaybackRateChange(rate: Float)
        fun onFullscreenChange(fullscreen: Boolean)
        fun onMuteChange(muted: Boolean)
        fun onVolumeChange(volume: Float)
        fun onQualityChange(level: Int)
        fun onAudioChange(id: Int)
        fun onSubtitleChange(id: String)
    }

    interface ErrorListener {
        fun onPlayerControlError(error: BuiltInControlException)
    }

    /**
     * Holds player events that arrive while isLoaded is false. It is drained only when READY
     * arrives.
     */
    private val playerEventQueue = PlayerEventQueue()
    /**
     * While null, control events are still parsed but go nowhere.
     */
    private var listener: PlayerControlListener? = null

    var isLoading = false
    /**
     * Gates notifyPlayerEvent. It is false from each page start until READY, and again after a
     * main-frame error, so events queue in the meantime.
     */
    var isLoaded = false

    init {
        // Transparent so that only what the page draws covers the views beneath it.
        setBackgroundColor(Color.TRANSPARENT)
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        isVerticalScrollBarEnabled = false
        overScrollMode = View.OVER_SCROLL_NEVER
        layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT)

        // This setting is static, so it applies to every WebView in the process, not just this
        // one.
        setWebContentsDebuggingEnabled(false)

        webChromeClient = ConsoleLoggingChromeClient()
        webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Every new load, a reload included, resets readiness so that events queue until
                // the new page sends READY.
                isLoaded = false
                isLoading = true
            }

            override fun onReceivedError(
                view: WebView?,
                errorCode: Int,
                description: String,
                failingUrl: String
            ) {
                super.onReceivedError(view, errorCode, description, failingUrl)
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                super.onReceivedError(view, request, error)
                // Only this newer overload reports to the error listener, and only for the control
                // page itself; a failed sub-resource leaves the page loaded. The deprecated overload
                // just calls the default handler.
                if (request.isForMainFrame) handleError("${error.description}")
            }

            // HTTP error statuses only log and report a warning. They leave the load flags and the
            // error listener untouched, and they arrive for sub-resources as well as the page.
            override fun onReceivedHttpError(
                view: WebView,
                request: WebResourceRequest,
                errorResponse: WebResourceResponse
            ) {
                super.onReceivedHttpError(view, request, errorResponse)
                FlowLog.d(tag = "PlayerControlView", msg = "Error: ${errorResponse.statusCode} ${request.url}")
                val context: Context = view.context
                RollbarProvider.getRollbar(context).warning(
                    BuiltInControlException(
                        "Http error ${errorResponse.statusCode} while loading url " +
                                "\"${request.url}\""
                    )
                )
            }
        }

        settings.apply {
            javaScriptEnabled = true
            allowContentAccess = true
            allowFileAccess = true
            domStorageEnabled = true
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            mediaPlaybackRequiresUserGesture = false
        }
        // The WebView cache is shared by the whole app, so this also clears it, disk files
        // included, for other WebViews.
        clearCache(true)

        // Passing this view as the listener routes every bridge callback into onControlEvent.
        addJavascriptInterface(JsControlBridge(this), CONTROL_JS_API)
    }

    /**
     * Only starts the load. isLoading turns true once onPageStarted fires, and isLoaded turns true
     * only when the page later sends READY.
     */
    fun loadControl(accessToken: String, config: PlayerControlConfig?, volume: Float) {
        val url: String = getControlUrl(accessToken = accessToken, config = config, volume = volume)
        FlowLog.d(tag = "PlayerControlView", msg = "Control URL: $url")
        loadUrl(url)
    }

    /**
     * Bridge methods are called on a WebView background thread. post moves handling to the UI
     * thread, where the flags, the queue and evaluateJavascript are used.
     */
    override fun onControlEvent(event: BridgeEvents.Control) {
        FlowLog.d(tag = "PlayerControlView", msg = "ControlEvent: ${event.type} value: ${event.arg}")
        post {
            when (event.type) {
                BridgeEvents.Control.Type.READY -> {
                    isLoaded = true
                    isLoading = false
                    // isLoaded is set first, so later notifyPlayerEvent calls send directly while
                    // queued events go out here in arrival order.
                    while (!playerEventQueue.isEmpty()) {
                        sendPlayerEvent(playerEventQueue.take())
                    }
                }

                BridgeEvents.Control.Type.RELOAD -> {
                    listener?.onReload()
                }

                BridgeEvents.Control.Type.PLAY -> {
                    listener?.onPlay()
                }

                BridgeEvents.Control.Type.PAUSE -> {
                    listener?.onPause()
                }

                BridgeEvents.Control.Type.SEEK -> {
                    // Non-numeric arguments are skipped silently. For example, "12.5" seeks to
                    // 12.5 seconds, but "abc" or null calls nothing.
                    event.arg?.toDoubleOrNull()?.let {
                        listener?.onSeek(it)
                    }
                }

                BridgeEvents.Control.Type.PLAYBACK_RATE -> {
                    event.arg?.toFloatOrNull()?.let {
                        listener?.onPlaybackRateChange(it)
                    }
                }

                BridgeEvents.Control.Type.FULLSCREEN -> {
                    // toBoolean is true only for "true" in any letter case. So "yes" gives false,
                    // and a null arg skips the call.
                    event.arg?.toBoolean()?.let {
                        listener?.onFullscreenChange(it)
                    }
                }

                BridgeEvents.Control.Type.MUTE -> {
                    event.arg?.toBoolean()?.let {
                        listener?.onMuteChange(it)
                    }
                }

                BridgeEvents.Control.Type.VOLUME -> {
                    event.arg?.toFloat()?.let {
                        listener?.onVolumeChange(it)
                    }
                }

                BridgeEvents.Control.Type.SET_QUALITY -> {
                    event.arg?.toInt()?.let {
                        listener?.onQualityChange(it)
                    }
                }

                BridgeEvents.Control.Type.SET_AUDIO -> {
                    event.arg?.toInt()?.let {
                        listener?.onAudioChange(it)
                    }
                }

                BridgeEvents.Control.Type.SET_SUBTITLE -> {
                    // The subtitle id is passed through unparsed. Only a null arg skips the call.
                    event.arg?.let {
                        listener?.onSubtitleChange(it)
                    }
                }

                else -> {}
            }
        }
    }

    fun removeListener() {
        this.listener = null
    }

    /**
     * Only one listener is kept, so a new call replaces the previous one.
     */
    fun setListener(listener: PlayerControlListener) {
        this.listener = listener
    }

    /**
     * Before READY, during a reload or after an error, the event is queued rather than dropped.
     * evaluateJavascript needs the UI thread, so callers should be on it when isLoaded may be
     * true.
     */
    fun notifyPlayerEvent(event: BridgeEvents.Player) {
        FlowLog.d(tag = "PlayerControlView", msg = "PlayerEvent: ${event.type} arg1: ${event.arg1} arg2: ${event.arg2}")
        if (isLoaded) {
            sendPlayerEvent(event)
        } else {
            addPlayerEventToQueue(event)
        }
    }

    private fun addPlayerEventToQueue(event: BridgeEvents.Player) {
        FlowLog.d(tag = "PlayerControlView", msg = "Add event to queue: ${event.type} value: ${event.arg1}")
        playerEventQueue.enqueue(event)
    }

    private fun sendPlayerEvent(event: BridgeEvents.Player) {
        FlowLog.d(tag = "PlayerControlView", msg = "Send event: ${event.type} value: ${event.arg1}")
        callJSFunction("onPlayerEvent", event.type.value, event.arg1, event.arg2)
    }

    /**
     * A config entry under KEY_CONTROLS_URL replaces the default template and must hold a String
     * for the cast. A null config becomes an empty PlayerControlConfig so that encoding still
     * runs.
     */
    private fun getControlUrl(
        accessToken: String,
        config: PlayerControlConfig?,
        volume: Float
    ): String {
        val url: String = if (config?.contains(PlayerControlConfig.KEY_CONTROLS_URL) == true) {
            config[PlayerControlConfig.KEY_CONTROLS_URL] as String
        } else {
            CONTROL_URL
        }
        return replaceMacros(
            url = url,
            accessToken = accessToken,
            config = config ?: PlayerControlConfig(),
            volume = volume,
        )
    }

    private fun replaceMacros(
        url: String,
        accessToken: String,
        config: PlayerControlConfig,
        volume: Float
    ): String {
        // Each placeholder is replaced wherever it occurs. For example, a volume of 0.5f becomes
        // "volume=0.5". A custom template without the config placeholder simply omits the config.
        return url.replace(PLACEHOLDER_TOKEN, accessToken)
            .replace(PLACEHOLDER_CONFIG, encodeConfig(config))
            .replace(PLACEHOLDER_VOLUME, volume.toString())
    }

    private fun encodeConfig(config: PlayerControlConfig): String {
        // The template URL is filtered out so it is not sent back as a parameter. A null map from
        // getAll yields an empty string. Each value is turned into JSON text and then URL-encoded,
        // so a JSON string "en" becomes %22en%22.
        val configMap: Map<String, Any>? = config.getAll()?.filterKeys { it != PlayerControlConfig.KEY_CONTROLS_URL }
        return configMap?.map { entry ->
            "${entry.key}=${URLEncoder.encode(JsonMapper.toJson(entry.value), "UTF-8")}"
        }?.joinToString("&") ?: ""
    }

    private fun callJSFunction(functionName: String, type: String?, value: String?, arg3: String?) {
        // Builds a call like onPlayerEvent("type", "arg1", "arg2"); with both arguments quoted. A
        // null argument is interpolated as the word null inside quotes, so the page receives the
        // string "null". type is inserted unescaped.
        val command = "$functionName(\"$type\", \"${escapeJsonString(value)}\", \"${
            escapeJsonString(
                arg3
            )
        }\");"
        FlowLog.d(tag = "PlayerControlView", msg = "command: $command")
        evaluateJavascript(
            command,
            null
        )
    }

    // Makes the value safe to place inside a double-quoted JavaScript string literal.
    private fun escapeJsonString(json: String?): String? {
        // Backslashes are escaped before quotes, so the backslashes added for quotes are not
        // doubled. For example, a"b becomes a\"b.
        return json?.replace("\\", "\\\\")?.replace("\"", "\\\"")
    }

    /**
     * Reached only for main-frame failures. Clearing isLoaded makes later player events queue
     * until a new page sends READY.
     */
    private fun handleError(message: String) {
        FlowLog.d(tag = "PlayerControlView", msg = "Error: $message")
        isLoading = false
        isLoaded = false
        errorListener.onPlayerControlError(BuiltInControlException(message))
    }
}
