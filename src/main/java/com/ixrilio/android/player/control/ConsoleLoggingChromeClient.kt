/*
 * Writes each message the page sends to the JavaScript console to the app's debug log under the
 * control view's tag, adding the line number and source of that message.
 */
package com.ixrilio.android.player.control

import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import com.ixrilio.android.common.utils.FlowLog

internal class ConsoleLoggingChromeClient : WebChromeClient() {

    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        consoleMessage?.let {
            FlowLog.d(
                tag = "PlayerControlView", msg = "${it.message()}" +
                        " -- From line" +
                        " ${it.lineNumber()} of" +
                        " ${it.sourceId()}"
            )
        }
        return true
    }
}
