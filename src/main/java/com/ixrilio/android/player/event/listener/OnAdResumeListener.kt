package com.ixrilio.android.player.event.listener

import com.ixrilio.android.player.event.AdResumeEvent

interface OnAdResumeListener : EventListener {
    fun onAdResume(event: AdResumeEvent)
}
