/*
 * Turns control events raised by page script into typed events and passes them to a listener.
 */
package com.ixrilio.android.player.control

import android.webkit.JavascriptInterface
import com.ixrilio.android.common.utils.FlowLog

class JsControlBridge(private val listener: ControlEventListener) {

    interface ControlEventListener {
        fun onControlEvent(event: BridgeEvents.Control)
    }

    @JavascriptInterface
    fun onControlEvent(event: String, arg1: String?, arg2: String?, arg3: String?) {
        FlowLog.d(tag = "JsControlBridge", msg = "ControlEvent: $event value: $arg1")
        // Names that fromValue cannot map are logged and then dropped. Only arg1 is forwarded;
        // arg2 and arg3 are ignored.
        BridgeEvents.Control.Type.fromValue(event)?.let {
            listener.onControlEvent(BridgeEvents.Control(it, arg1))
        }
    }
}
